/*
 * Reads an XLink definition with SAX and builds a tree of XLinkDef nodes, one per element.
 * startElement creates a node under the current parent and makes it the new parent; endElement
 * climbs back to that node's parent, so nested elements become nested definitions. The first
 * element becomes root, which getDefinition returns once parsing has finished.
 */
package com.zallador.nl.xlink;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStream;
import java.net.URL;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Parse Xlink description and compose a hierarchical view on the data.
 * <br>
 *
 */

public class ParseXLinkDoc
    extends DefaultHandler {
  XLinkDef root; // link to the root node of the def
  XLinkDef parent;

  public XLinkDef getDefinition() {
    return root;
  }

  public ParseXLinkDoc() throws INOXlinkException {
  }

  /**
   * Runs before the constructor body, so constructing a parser throws INOXlinkException unless
   * INOXLinkConfig was already set up with a ServletConfig.
   */
  INOXLinkConfig config = INOXLinkConfig.getInstance();

  private void parse(InputSource in) throws INOXlinkException {

    try {
      // XMLReaderFactory picks its parser class from this JVM-wide property, taken from the
      // saxparser setting.
      System.setProperty("org.xml.sax.driver", config.getSAXParser());
      XMLReader xmlReader = XMLReaderFactory.createXMLReader();
      xmlReader.setContentHandler(this);
      xmlReader.setErrorHandler(this);
      xmlReader.parse(in);
    }
    catch (Exception exc) {
      throw new INOXlinkException(exc);
    }

  }

  public void parse(InputStream in) throws INOXlinkException {
    InputSource input =  new InputSource(in);
    parse(input);
  }

  public void parse(String uri) throws INOXlinkException {
    InputSource input = null;
    try {
      // An "http" prefix is read as a URL stream; any other string is treated as a local file
      // path.
      if (uri.startsWith("http")) {
        // Try to access the file as an HTTP resource
        input = new InputSource(new BufferedInputStream(new URL(uri).openStream()));
      }
      else {
        input = new InputSource(new BufferedReader(new FileReader(uri)));
      }

      parse(input);

    }
    catch (INOXlinkException inoex){
      throw inoex;
    }
    catch (Exception exc) {
      throw new INOXlinkException(exc);
    }

  }

  public static void main(String[] args) throws INOXlinkException {
  }

  public void endElement(String nsuri, String localName, String rawName) throws
      SAXException {
    // Parent stops at the root, so the root's own closing tag leaves it in place.
    if (parent.parent != null) {
      parent = parent.parent;
    }
  }

  public void startElement(String nsuri, String localName, String rawName,
                           Attributes attributes) throws SAXException {

    XLinkDef newDef = null;

    try {
      if (root == null) { // it is the root
        newDef = new XLinkDef(null, attributes);
        root = newDef;
        parent = newDef;
      }
      else {
        newDef = new XLinkDef(parent, attributes);
      }
    }
    catch (INOXlinkException ixe) {
      throw new SAXException(ixe);
    }
    parent = newDef;

  }

}
