/*
 * Builds one XML document from an XLink definition by querying Tamino for each linked definition
 * and splicing the answers into a string buffer. buildDocument parses the definition with
 * ParseXLinkDoc, composeDocument writes the root wrapper, and parse walks the definition tree
 * depth first, inserting each result element at insertPos. Values that updateContext reads from a
 * result element feed the queries of that definition's children through createQuery. An init
 * method must run before buildDocument, since composeDocument, createQuery and the String overload
 * read config.
 */
package com.zallador.nl.xlink;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletConfig;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Implements the XLink functionality of resolving all dangling links.
 * <br>
 *
 */

public class INOXLinkJoin {

    XLinkDef root;
    StringBuffer xmlResult;
    TaminoWrapper ino;
    OutputFormat  format;
    XMLSerializer serialize;
    String xlinkURI;
    INOXLinkConfig config;
    NormalizeResult normalize;
    DOM2String xml2Str;
    /**
     * Offset in xmlResult where the next result element is inserted; parse moves it forward after
     * each insert and back while it nests children.
     */
    int insertPos;

    public void setBuffer(StringBuffer buffer){
      this.xmlResult = buffer;
    }


    void init(ServletConfig context) throws INOXlinkException{
      config = INOXLinkConfig.getInstance(context);
    }

    void init() throws INOXlinkException{
      config = INOXLinkConfig.getInstance();
    }

    private void composeDocument(ParseXLinkDoc xlinkDoc) throws INOXlinkException {
      this.root = xlinkDoc.getDefinition();
      System.out.println(root);
      if(xmlResult == null){
        xmlResult = new StringBuffer();
      }
      try {
        String prolog = "<?xml version=\"1.0\" encoding=\"" +
                        config.getEncoding() + "\"?>\n" +
                        "<" + root.name + ">";
        xmlResult.append(prolog);
        // Results go straight after the root's opening tag, and the closing tag appended after the
        // loop stays behind every insert.
        insertPos = prolog.length();

        format = new OutputFormat("xml",config.getEncoding(), true);
        format.setOmitXMLDeclaration(true);
        xml2Str = DOM2String.getInstance(format);
        Iterator it = root.childDocs.keySet().iterator();
        while (it.hasNext()) {
          parse((XLinkDef) root.childDocs.get(it.next()));
        }
        xmlResult.append("</" + root.name + ">");

      } catch (Exception exc) {
        throw new INOXlinkException(exc);
      }
    }

    public void buildDocument(String xlinkDocURI) throws INOXlinkException{
      this.xlinkURI = xlinkDocURI;
      ino = new TaminoWrapper();
      ParseXLinkDoc xlinkDoc = new ParseXLinkDoc();
      xlinkDoc.parse(xlinkDocURI);
      composeDocument(xlinkDoc);
      // Only the URI overload normalizes, because the stylesheet is generated from the XLink
      // document read again from that URI.
      if(config.isOutputNormalized()){
        try {
          normalize = new NormalizeResult();
          normalize.initXSLTemplate(config.getXlink2Xsl());
          xmlResult = new StringBuffer(normalize.normalizeOutput(xlinkURI, xmlResult.toString()));
        } catch (Exception exc) {
          throw new INOXlinkException(exc);
        }
      }
    }
    
    public void buildDocument(InputStream in) throws INOXlinkException{
      ino = new TaminoWrapper();
      ParseXLinkDoc xlinkDoc = new ParseXLinkDoc();
      xlinkDoc.parse(in);
      composeDocument(xlinkDoc);
      
    }
    
    String createQuery(XLinkDef curDef) throws INOXlinkException{
      String qry = curDef.href;
      XPathExpressionParser xpath = new XPathExpressionParser();
      xpath.parseXPath(qry,config.getDelimiter());
      String srch = xpath.getEvalString();
      // Without a placeholder to evaluate, the href is used as the query unchanged; otherwise the
      // values the parent gathered for that path are substituted, passed along with "or".
      if(srch == null){
        return qry;
      }
      return xpath.substituteValues((List)curDef.parent.context.get(srch),"or");
    }

    int addResult(Element elm, int startPos) throws INOXlinkException {
      try {

        // Drops the id attribute in that response namespace so it is not copied; the returned
        // length lets parse advance insertPos past the inserted text.
        elm.removeAttributeNS("http://namespaces.zallador.com/tamino/response2","id");
        String strElm = xml2Str.toString(elm);
        xmlResult.insert(startPos, strElm);
        // return the length of the new string
        return strElm.length();
      }
      catch (INOXlinkException ixe){
        throw ixe;
      }
      catch (Exception exc) {
        throw new INOXlinkException(exc);
      }
    }

    String appendText(String xpath){
      int slash = xpath.lastIndexOf("/");
      int openbracket = xpath.lastIndexOf("[");
      if(slash == -1){
        return xpath + "/text()";
      }

      if(openbracket > -1 && openbracket < slash){
        // now look for the slash before the bracket
        slash = xpath.lastIndexOf("/",openbracket);
        if(slash == -1){
          return xpath + "/text()";
        }
      }

      if(xpath.charAt(slash+1) == '@'){
        return xpath;
      } else {
        return xpath + "/text()";
      }
    }

    void updateContext(XLinkDef curDef, Element curElm) throws INOXlinkException{

      Iterator it = curDef.context.keySet().iterator();
      while (it.hasNext()){
        String xpath = (String)it.next();
        ArrayList values = (ArrayList)curDef.context.get(xpath);
        // The list is cleared for each result element, so children queried afterwards see only
        // that element's values; an empty selection leaves it empty.
        values.clear();

        xpath = appendText(xpath);
        try {
          DOM2String d2s = DOM2String.getInstance(new OutputFormat("xml", "iso-8859-1",true));
          System.out.println(d2s.toString(curElm));
          // The document element serves as the namespace node, so prefixes declared on the Tamino
          // response resolve.
          NodeList selNodes = XPathAPI.selectNodeList(curElm, xpath, curElm.getOwnerDocument().getDocumentElement());
          if (selNodes == null || selNodes.getLength() == 0) {
            continue;
          }
          int n = selNodes.getLength();
          for(int i=0;i<n;i++){
            String val = selNodes.item(i).getNodeValue();
            values.add(val);
          }
        }
        catch (Exception exc) {
          throw new INOXlinkException(exc);
        }
      }
    }


    void parse(XLinkDef curDef) throws INOXlinkException{
      NodeList list;
      ino.connect(curDef.base);
      String qry = createQuery(curDef);
      list = ino.getXMLResult(qry);
      for(int i=0;i<list.getLength();i++){
        Element curElm = (Element)list.item(i);
        String elmName = curElm.getNodeName();
        int elmLen = addResult(curElm, this.insertPos);
        insertPos += elmLen;
        if(curDef.context.size() > 0){
          updateContext(curDef, curElm);
        }
        if(curDef.childDocs.size() > 0){
          // step back inside the closing tag of the element just inserted
          int moveInto = ("</"+elmName+">").length()+1;
          insertPos -= moveInto;
          Iterator it = curDef.childDocs.keySet().iterator();
          while(it.hasNext()){
            parse((XLinkDef)curDef.childDocs.get(it.next()));
          }
          insertPos += moveInto;
        }
      }
    }

    public String getXMLResult(){
      if(xmlResult != null){
        return xmlResult.toString();
      }
      return null;
    }



}
