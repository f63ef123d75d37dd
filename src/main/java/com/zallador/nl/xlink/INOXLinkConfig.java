/*
 * Reads the servlet's init parameters once into a shared object that the rest of the package
 * fetches through the no-argument getInstance. The ServletConfig overload must run first; until
 * then the no-argument overload throws, and afterwards every call returns the same values.
 */
package com.zallador.nl.xlink;

import java.util.PropertyResourceBundle;

import javax.servlet.ServletConfig;

import org.apache.log4j.Category;

/**
 * Configurator class to read configuration of Xlink servlet. This class is a Singleton.
 * <br>
 *
 */

public class INOXLinkConfig {
  static Category log;
  static INOXLinkConfig config;
  PropertyResourceBundle properties;
  String delimiter;
  boolean normalizeOutput;
  String saxParser;
  String xlink2xsl;
  String encoding;

  static {
    log = Category.getInstance(INOXLinkConfig.class.getName());
  }

  private INOXLinkConfig() {
  }

  private void init(ServletConfig context) throws INOXlinkException {
    try {
      delimiter = context.getInitParameter("delimiter");
      // Only the exact value "yes" turns normalization on; a missing parameter is null, so equals
      // throws and the catch wraps it as INOXlinkException.
      normalizeOutput = context.getInitParameter("normalizeOutput").equals("yes");
      saxParser = context.getInitParameter("saxparser");
      xlink2xsl = context.getInitParameter("xlink2xsl");
      encoding  = context.getInitParameter("encoding");
    } catch (Exception exc) {
      throw new INOXlinkException(exc);
    }
  }

  public static INOXLinkConfig getInstance(ServletConfig context) throws INOXlinkException {
    if (config == null) {
      INOXLinkConfig newConfig = new INOXLinkConfig();
      newConfig.init(context);
      // The field is set only after init succeeds, so a failed init leaves it null and the next
      // call retries; once it is set, later calls ignore their context argument.
      config = newConfig;
      log.debug("INOXLinkConfig initialized:\n" + config.toString());
    }
    return config;
  }

  public static INOXLinkConfig getInstance() throws INOXlinkException{
    if (config == null){
      throw new INOXlinkException("Configuration class has not been initialised yet");
    }
    return config;
  }

  public String getDelimiter() {
    return delimiter;
  }

  public String getEncoding(){
    return encoding;
  }
  
  public String getXlink2Xsl(){
    return xlink2xsl;
  }

  public String getSAXParser() {
    return saxParser;
  }

  public boolean isOutputNormalized() {
    return normalizeOutput;
  }

  public String toString() {
    return "delimiter=" + delimiter + "\n" +
        "normalize?" + normalizeOutput + " (output)\n" +
        "saxparser=" + saxParser + "\n" +
        "xlink2xsl=" + xlink2xsl + "\n" +
        "encoding =" + encoding;
  }

}
