/*
 * Splits an XPath expression whose predicate contains a sub expression enclosed in a delimiter,
 * then rewrites the predicate once per value. parseXPath must run first: it records the filter,
 * the evaluation string and the character positions that substituteValue and substituteValues
 * slice by. Each parse resets all state, so one instance can be reused across expressions.
 */
package com.zallador.nl.xlink;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class XPathExpressionParser
{

    public XPathExpressionParser()
    {
        init();
    }

    /**
     * -1 marks positions as not found; they stay so when the expression has no bracket or no
     * delimiter.
     */
    void init()
    {
        xpath = null;
        filter = null;
        evalString = null;
        sPosFilter = -1;
        ePosFilter = -1;
        sPosExpr = -1;
        ePosExpr = -1;
    }

    /**
     * Uses the first '[' and the last ']', and the first and last delimiter inside that filter, so
     * the text between the outer pair is taken as one unit.
     */
    public void parseXPath(String XPathExpression, String delimiter) throws INOXlinkException
    {
        init();
        xpath = XPathExpression;
        int spos = xpath.indexOf('[');
        if(spos == -1)
            return;
        int epos = xpath.lastIndexOf(']');
        if(spos > epos)
            throw new INOXlinkException("Invalid expression (" + XPathExpression + ")");
        filter = xpath.substring(spos + 1, epos);
        int sdlm = filter.indexOf(delimiter);
        if(sdlm == -1)
            return;
        int edlm = filter.lastIndexOf(delimiter);
        if(sdlm >= edlm)
        {
            throw new INOXlinkException("Invalid sub expression ([" + filter + "])");
        } else
        {
            // sPosFilter and ePosFilter index into xpath (just after '[' and at ']'); sPosExpr and
            // ePosExpr index into filter and include both delimiters, so substitution replaces
            // them too.
            sPosFilter = spos + 1;
            ePosFilter = epos;
            evalString = filter.substring(sdlm + 1, edlm);
            sPosExpr = sdlm;
            ePosExpr = edlm + 1;
            return;
        }
    }

    public String getXpathExpression()
    {
        return xpath;
    }

    public String getFilterExpression()
    {
        return filter;
    }

    public String getEvalString()
    {
        return evalString;
    }

    String substituteValue(String val)
    {
        return filter.substring(0, sPosExpr) + val + filter.substring(ePosExpr);
    }

    /**
     * Needs a parse that found a delimited sub expression; the operator is accepted only as "and"
     * or "or", in any case and with spaces trimmed.
     */
    public String substituteValues(List values, String boolOperator)
        throws INOXlinkException
    {
        String op = boolOperator.toLowerCase().trim();
        String resString = null;
        if(!op.equals("and") && !op.equals("or"))
            throw new INOXlinkException("Invalid operator " + boolOperator);
        for(Iterator it = values.iterator(); it.hasNext();)
            if(resString == null)
            {
                resString = substituteValue((String)it.next());
            } else
            {
                resString += " " + op + " " + substituteValue((String)it.next());
            }

        // The main example gives "employee/somewehere[../up/@id='8' or ../up/@id='9' or
        // ../up/@id='10']".
        return xpath.substring(0, sPosFilter) + resString + xpath.substring(ePosFilter);
    }

    public static void main(String args[])
        throws INOXlinkException
    {
        String test = "employee/somewehere[../up/@id='$department/head/@empid$']";
        XPathExpressionParser parser = new XPathExpressionParser();
        parser.parseXPath(test, "$");
        System.out.println(parser.substituteValues(Arrays.asList(new String[] {
            "8", "9", "10"
        }), "or"));
    }

    private String xpath;
    private String filter;
    private String evalString;
    private int sPosFilter;
    private int ePosFilter;
    private int sPosExpr;
    private int ePosExpr;
}
