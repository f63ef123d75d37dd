/*
 * Sends XQL queries to a Tamino database over HTTP and returns the answer either as raw text or as
 * DOM nodes. connect must succeed first. Both query methods post the query as the _xql parameter
 * to the path of the current base URL and reject any status of 300 or more. connect keeps the HTTP
 * connection while the host stays the same, so switching databases on one server reuses it.
 */
package com.zallador.nl.xlink;

import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.NVPair;

import java.io.StringReader;
import java.net.URL;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Retrieve data from Tamino. Data may be returned as XML or
 * as string. The string is always a substring of the XML
 * data.
 * Each object is connected to one Tamino server at a time.
 * <br>
 *
 */

public class TaminoWrapper {
  URL base;
  HTTPConnection con;

  public void connect(String baseURL) throws INOXlinkException {
    try {
      if (base != null && base.toString().equals(baseURL)) {
        return;
      }

      // base is replaced before the host check, so a new path on the same host is used by later
      // queries even when the connection is kept.
      base = new URL(baseURL);
      if (con != null && con.getHost().equals(base.getHost())) {
        return;
      }

      con = new HTTPConnection(base);
    }
    catch (Exception exc) {
      throw new INOXlinkException(exc);
    }

  }

  String getXMLResultAsString(String xql) throws INOXlinkException {
    if (con == null) {
      throw new INOXlinkException("No connection established yet");
    }
    try {
      HTTPResponse resp = con.Post(base.getPath(), new NVPair[] {
                                   new NVPair("_xql", xql)});
      if (resp.getStatusCode() >= 300) {
        throw new INOXlinkException("Failed to connect (" + base.getPath() +
                                    "?" + xql + ")\nreason: " + resp.getReasonLine());
      }
      String xmlResponse = new String(resp.getData());
      int spos = xmlResponse.indexOf("<xql:result>");
      if (spos < 0) {
        throw new INOXlinkException("Nothing found for " + xql);
      }
      int epos = xmlResponse.lastIndexOf("</xql:result>");
      // 12 is the length of <xql:result>, so the returned text starts right after the opening tag
      // and ends before the last closing tag, trimmed.
      return xmlResponse.substring(spos + 12, epos).trim();
    }
    catch (Exception exc) {
      throw new INOXlinkException(exc);
    }

  }

  NodeList getXMLResult(String xql) throws INOXlinkException {
    if (con == null) {
      throw new INOXlinkException("No connection established yet");
    }
    try {
      HTTPResponse resp = con.Post(base.getPath(), new NVPair[] {
                                   new NVPair("_xql", xql)});
      if (resp.getStatusCode() >= 300) {
        throw new INOXlinkException("Failed to connect (" + base.getPath() +
                                    "?" + xql + ")\nreason: " + resp.getReasonLine());
      }
      String xmlResponse = new String(resp.getData());

      // The marker must appear at least twice; when its first and last positions match, whether it
      // occurs once or not at all, the reply counts as empty.
      if(xmlResponse.indexOf("ino:returnvalue=\"0\"") ==
         xmlResponse.lastIndexOf("ino:returnvalue=\"0\"")){
        throw new INOXlinkException("Nothing found: " + xmlResponse);
      }

      DOMParser parser = new DOMParser();
      StringReader rdr = new StringReader(xmlResponse);
      InputSource in = new InputSource(rdr);
      parser.parse(in);
      Document newDoc = parser.getDocument();
      // The document element is the namespace node, which lets the xql prefix resolve.
      Element result = (Element)XPathAPI.selectSingleNode
          (newDoc.getDocumentElement(),"//xql:result",newDoc.getDocumentElement());
      if(result == null) throw new INOXlinkException("No xql:result found");
      NodeList children = result.getChildNodes();
      // Walks backwards because the child list is live and removing a node shifts later indices;
      // only text nodes go, so the returned list holds the elements and any other node types.
      for(int i=children.getLength()-1;i>=0;i--){
        Node curNode = children.item(i);
        if(curNode.getNodeType() == Node.TEXT_NODE){
          result.removeChild(curNode);
        }
      }
      return result.getChildNodes();
    }
    catch(INOXlinkException ixe){
      throw ixe;
    }
    catch (Exception exc) {
      throw new INOXlinkException(exc);
    }

  }


}
