/*
 * Turns a DOM element into its XML text through one shared serializer; getInstance creates that
 * serializer on the first call, and toString points it at a fresh StringWriter each time, so the
 * output of separate calls never mixes.
 */
package com.zallador.nl.xlink;

import java.io.StringWriter;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Element;

/**
 * Convert xml node (element) to string format.<br>
 * This class is written for single threaded use
 * <br>
 *
 */
public class DOM2String {
  static DOM2String dom2String;
  XMLSerializer serializer;

  private DOM2String() {
  }

  /**
   * Only the first call's format takes effect; later calls return the existing instance unchanged.
   */
  public static DOM2String getInstance(OutputFormat format) {
    if (dom2String == null) {
      dom2String = new DOM2String();
      dom2String.serializer = new XMLSerializer(format);
    }
    return dom2String;
  }

  public String toString(Element elm) throws INOXlinkException {
    try {
      StringWriter writer = new StringWriter();
      serializer.setOutputCharStream(writer);
      serializer.serialize(elm);
      return writer.toString();

    } catch (Exception exc) {
      throw new INOXlinkException(exc);
    }

  }
}
