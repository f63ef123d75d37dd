/*
 * Runs the servlets end to end: before any test, a TaminoStandIn is started on port 8090 and
 * LoadServlet is posted once. Every test then reads the data that this load left in the in-memory
 * collections. The tests post either the location of customers.xml or its text to XLinkServlet.
 * They check the joined XML by XPath counts, the normalized output by indentation, and bad links
 * by their error text.
 */
package com.zallador.nl.xlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import tamino.TaminoStandIn;

/** The load and join jobs through the deployed web app, against the database stand-in. */
public class XLinkJoinTest {
  static final String EXAMPLE = "src/main/webapp/xlink/customers.xml";
  static TaminoStandIn tamino;
  static String loadPage;

  @BeforeClass
  public static void loadData() throws Exception {
    tamino = new TaminoStandIn();
    tamino.start(8090); // the port the example XLink document names
    // The page is kept for loadServletLoadsAllSchemasAndDocuments, and dburi points the servlet at
    // the port just opened.
    loadPage = WebApp.post("/LoadServlet", new String[] {"dburi", "http://localhost:8090/tamino/db"});
  }

  @AfterClass
  public static void stopDatabase() {
    tamino.stop();
  }

  @Test
  public void loadServletLoadsAllSchemasAndDocuments() {
    // The check uses indexOf > 0, so the marker must be somewhere after the very first character
    // of the page.
    assertTrue(loadPage, loadPage.indexOf("<p>All data has been loaded</p>") > 0);
  }

  @Test
  public void joinsTheXLinkDocumentByLocationAndBySource() throws Exception {
    assertJoined(WebApp.post("/XLinkServlet", new String[] {"xlinkdoc", "/xlink/customers.xml"}));
    // The same example file is posted as text under xlinksrc, so naming the document and sending
    // it must give the same join.
    String source = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(EXAMPLE)), "UTF-8");
    assertJoined(WebApp.post("/XLinkServlet", new String[] {"xlinksrc", source}));
  }

  @Test
  public void normalizesTheDocumentByLocation() throws Exception {
    String answer = WebApp.post("/XLinkServlet", new String[] {"xlinkdoc", "/xlink/customers.xml"});
    // Deeper nesting has more leading spaces, so user must sit further in than appointment, and
    // appointment further in than customer.
    assertTrue(answer, indent(answer, "<user ") > indent(answer, "<appointment "));
    assertTrue(answer, indent(answer, "<appointment ") > indent(answer, "<customer "));
  }

  static int indent(String answer, String tag) {
    int pos = answer.indexOf(tag);
    // Gives the chars between the previous newline and the tag: for "\n    <user " the newline is
    // at 0 and the tag at 5, so 5 - 0 - 1 = 4. A missing tag gives -1 - (-1) - 1 = -1.
    return pos - answer.lastIndexOf('\n', pos) - 1;
  }

  @Test
  public void linkThatFindsNothingOrIsMalformedAnswersAnError() throws Exception {
    assertError("xlink:href=\"customer[@id='9']\"", "Nothing found");
    // An opening '$' with no closing one is expected to give this message.
    assertError("xlink:href=\"customer[@id='$./@id']\"", "Invalid sub expression");
    // An empty href leaves the customer with only its label, so the link has no xlink:href at all.
    assertError("", "No xlink:href for customer");
  }

  static void assertError(String href, String error) throws Exception {
    // Builds a group with one customer whose xml:base names the XLINKTEST collection on port 8090.
    // href is spliced in as raw attribute text.
    String answer = WebApp.post("/XLinkServlet", new String[] {"xlinksrc",
        "<group groupname='group' xml:base='http://localhost:8090/tamino/db/XLINKTEST'"
        + " xmlns:xlink='http://www.w3.org/1999/xlink'>"
        + "<customer xlink:label='customer' " + href + "/></group>"});
    assertTrue(answer, answer.startsWith("<error>"));
    assertTrue(answer, answer.indexOf(error) > 0);
  }

  static void assertJoined(String answer) throws Exception {
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new InputSource(new StringReader(answer)));
    // There are two users in all, and each path below pins which user sits under which customer's
    // appointment. A swapped or duplicated join therefore fails.
    assertEquals(answer, 2, count(doc, "/customers/customer/appointment/user"));
    assertEquals(answer, 1, count(doc, "/customers/customer[@id='1']/appointment[@customer='1']/user[@id='u2']"));
    assertEquals(answer, 1, count(doc, "/customers/customer[@id='2']/appointment[@customer='2']/user[@id='u1']"));
  }

  static int count(Document doc, String path) throws Exception {
    // count() comes back as a Double under XPathConstants.NUMBER, hence the cast and intValue.
    return ((Double) XPathFactory.newInstance().newXPath()
        .evaluate("count(" + path + ")", doc, XPathConstants.NUMBER)).intValue();
  }
}
