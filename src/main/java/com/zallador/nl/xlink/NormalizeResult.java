/*
 * Rewrites the joined result in two XSLT passes. initXSLTemplate compiles a stylesheet that turns
 * an XLink document into a second stylesheet. normalizeOutput applies it to the XLink document,
 * fixes the namespace of the generated template, and runs that template over the result XML.
 * initXSLTemplate must be called before normalizeOutput, which uses its transformer.
 */
package com.zallador.nl.xlink;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

class NormalizeResult {

  Transformer transformer;

  public NormalizeResult() {
  }

  public void initXSLTemplate(String xslURI)
      throws TransformerConfigurationException, FileNotFoundException {
    // A location starting with "http" is handed to the parser as a system id; anything else is
    // opened as a local file path.
    if (xslURI.startsWith("http")) {
      this.transformer = TransformerFactory.newInstance().newTransformer(
          new StreamSource(xslURI));
    }
    else {
      this.transformer = TransformerFactory.newInstance().newTransformer(
          new StreamSource(new FileReader(xslURI)));
    }

  }

  String transformOutput(String xsl, String data)
      throws TransformerConfigurationException, TransformerException {
    StreamSource xslSrc = new StreamSource(new StringReader(xsl));
    // The generated stylesheet differs per XLink document, so a new Transformer is compiled on
    // every call.
    Transformer transform = TransformerFactory.newInstance().newTransformer(
        xslSrc);
    StreamSource xmlData = new StreamSource(new StringReader(data));
    StringWriter strWriter = new StringWriter();
    StreamResult result = new StreamResult(strWriter);
    transform.transform(xmlData, result);
    return strWriter.toString();
  }

  public String normalizeOutput(String xlinkDoc, String resultXML)
      throws FileNotFoundException, TransformerException,
      TransformerConfigurationException {
    StringWriter xslTemplate = new StringWriter();
    StreamSource in = null;

    if (xlinkDoc.startsWith("http")) {
      in = new StreamSource(xlinkDoc);
    }
    else {
      in = new StreamSource(new FileReader(xlinkDoc));
    }

    transformer.transform(in, new StreamResult(xslTemplate));

    // Replace the placeholder namespace "temp" of the xslt prefix
    // with the real XSL namespace
    String strTemplate = xslTemplate.toString();
    // 12 is the length of xmlns:xslt=" and 4 that of temp, so only the quoted value is replaced.
    int spos = strTemplate.indexOf("xmlns:xslt=\"temp\"") + 12;
    int epos = spos + 4;
    strTemplate = strTemplate.substring(0,spos) + "http://www.w3.org/1999/XSL/Transform" +
                  strTemplate.substring(epos);

    return transformOutput(strTemplate, resultXML);
  }
}
