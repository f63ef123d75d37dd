/*
 * Posts a form with neither xlinkdoc nor xlinksrc and expects an error listing each posted
 * parameter as a PARM element, with its value XML-escaped.
 */
package com.zallador.nl.xlink;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class XLinkServletTest {

  @Test
  public void withoutXLinkDocumentEchoesTheRequest() throws Exception {
    String answer = WebApp.post("/XLinkServlet", new String[] {"foo", "bar", "note", "R&D <draft>"});
    assertTrue(answer, answer.startsWith("<error>"));
    assertTrue(answer, answer.indexOf("Specify xlinkdoc or xlinksrc") > 0);
    assertTrue(answer, answer.indexOf("<PARM name=\"foo\">bar</PARM>") > 0);
    assertTrue(answer, answer.indexOf("<PARM name=\"note\">R&amp;D &lt;draft&gt;</PARM>") > 0);
  }
}
