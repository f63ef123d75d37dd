/*
 * Checks XPathExpressionParser. parseXPath takes the text between two delimiters as the eval
 * string. substituteValues rebuilds the expression with one predicate per value, joined by the
 * operator. Both must throw INOXlinkException for an unknown operator, a ']' before its '[', or an
 * unclosed delimiter.
 */
package com.zallador.nl.xlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

public class XPathExpressionParserTest {

  @Test
  public void substitutesEachValueJoinedByTheOperator() throws Exception {
    XPathExpressionParser parser = new XPathExpressionParser();
    parser.parseXPath("appointment[@customer='$./@id$']/date", "$");
    assertEquals("./@id", parser.getEvalString());
    assertEquals("appointment[@customer='1' or @customer='2']/date",
        parser.substituteValues(Arrays.asList(new String[] {"1", "2"}), "or"));
    // The operator is accepted in any case and with spaces around it, and is written back lower
    // case with single spaces.
    assertEquals("appointment[@customer='1' and @customer='2']/date",
        parser.substituteValues(Arrays.asList(new String[] {"1", "2"}), " AND "));
  }

  @Test
  public void refusesOtherOperatorsAndMisplacedBrackets() throws Exception {
    XPathExpressionParser parser = new XPathExpressionParser();
    parser.parseXPath("appointment[@customer='$./@id$']", "$");
    try {
      parser.substituteValues(Arrays.asList(new String[] {"1"}), "xor");
      fail("xor accepted");
    } catch (INOXlinkException expected) {
    }
    try {
      parser.parseXPath("appointment]@customer='$./@id$'[", "$");
      fail("] before [ accepted");
    } catch (INOXlinkException expected) {
    }
    try {
      parser.parseXPath("appointment[@customer='$./@id']", "$");
      fail("a single delimiter accepted");
    } catch (INOXlinkException expected) {
    }
  }
}
