/*
 * Stand-in for the Tamino XML database server, which can't be had here: a
 * small HTTP server holding its collections in memory, answering the POSTed
 * forms that TaminoWrapper and LoadServlet send (_define, _process, _xql).
 * Start it with: java stubs/tamino/TaminoStandIn.java 8090
 */
package tamino;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Maps each request path to its own collection, created on first use, then parses the form body
 * and, holding that collection's lock, builds an ino:response whose content depends on which key
 * is present, checked in the order _define, _process, _xql. A failure inside that dispatch becomes
 * an ino:message with return value 8300 in a status 200 reply, while a failure outside it, such as
 * a malformed body, gives status 500 with the exception text. Stored documents get ino:id values
 * from one counter shared by all collections, and a query that matches nothing is answered as an
 * error.
 */
public class TaminoStandIn {
  static final String INO = "http://namespaces.zallador.com/tamino/response2";
  static final String XQL = "http://namespaces.zallador.com/tamino/xql";

  /** One collection: the doctypes its schemas define and its documents. */
  static class Collection {
    Set<String> doctypes = new HashSet<>();
    List<Document> documents = new ArrayList<>();
  }

  final Map<String, Collection> collections = new HashMap<>();
  int lastId;
  HttpServer server;

  public static void main(String[] args) throws Exception {
    new TaminoStandIn().start(Integer.parseInt(args[0]));
    System.out.println("Tamino stand-in listening on port " + args[0]);
  }

  /** Starts listening on port (0 takes a free one) and answers the port. */
  public int start(int port) throws Exception {
    server = HttpServer.create(new InetSocketAddress(port), 0);
    server.createContext("/", this::handle);
    server.start();
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  void handle(HttpExchange exchange) throws java.io.IOException {
    byte[] answer;
    int status = 200;
    try {
      Map<String, String> form = parseForm(exchange.getRequestBody());
      Collection collection;
      synchronized (collections) {
        collection = collections.computeIfAbsent(exchange.getRequestURI().getPath(), k -> new Collection());
      }
      synchronized (collection) {
        answer = serialize(answer(collection, form));
      }
      exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
    } catch (Exception exc) {
      answer = exc.toString().getBytes("UTF-8");
      status = 500;
    }
    exchange.sendResponseHeaders(status, answer.length);
    OutputStream out = exchange.getResponseBody();
    out.write(answer);
    out.close();
  }

  static Map<String, String> parseForm(InputStream in) throws Exception {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    in.transferTo(body);
    Map<String, String> form = new HashMap<>();
    for (String pair : body.toString("ISO-8859-1").split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
      }
    }
    return form;
  }

  Document answer(Collection collection, Map<String, String> form) throws Exception {
    Document response = builder().newDocument();
    Element root = response.createElementNS(INO, "ino:response");
    root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:ino", INO);
    root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:xql", XQL);
    response.appendChild(root);
    try {
      if (form.containsKey("_define")) {
        define(collection, parse(form.get("_define")));
      } else if (form.containsKey("_process")) {
        process(collection, parse(form.get("_process")), root);
      } else if (form.containsKey("_xql")) {
        query(collection, form.get("_xql"), root);
      } else {
        throw new Exception("expected _define, _process or _xql");
      }
    } catch (Exception exc) {
      root.appendChild(message(response, "8300", exc.getMessage()));
      return response;
    }
    root.appendChild(message(response, "0", null));
    return response;
  }

  /** Records the names of the schema's top-level element declarations as doctypes. */
  void define(Collection collection, Document schema) {
    NodeList children = schema.getDocumentElement().getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      if ("element".equals(child.getLocalName())) {
        collection.doctypes.add(((Element) child).getAttribute("name"));
      }
    }
  }

  void process(Collection collection, Document doc, Element root) throws Exception {
    String doctype = doc.getDocumentElement().getTagName();
    if (!collection.doctypes.contains(doctype)) {
      throw new Exception("doctype " + doctype + " is not defined");
    }
    String id = String.valueOf(++lastId);
    doc.getDocumentElement().setAttributeNS(INO, "ino:id", id);
    collection.documents.add(doc);
    Element object = root.getOwnerDocument().createElementNS(INO, "ino:object");
    object.setAttributeNS(INO, "ino:doctype", doctype);
    object.setAttributeNS(INO, "ino:id", id);
    root.appendChild(object);
  }

  /** Evaluates the query against each document; matches go into xql:result between two messages. */
  void query(Collection collection, String xql, Element root) throws Exception {
    Document response = root.getOwnerDocument();
    Element result = response.createElementNS(XQL, "xql:result");
    for (Document doc : collection.documents) {
      NodeList found = (NodeList) XPathFactory.newInstance().newXPath().evaluate(xql, doc, XPathConstants.NODESET);
      for (int i = 0; i < found.getLength(); i++) {
        Node node = found.item(i);
        result.appendChild(node instanceof Element ? response.importNode(node, true)
                                                   : response.createTextNode(node.getTextContent()));
      }
    }
    if (!result.hasChildNodes()) {
      throw new Exception("no documents found for " + xql);
    }
    root.appendChild(message(response, "0", null));
    root.appendChild(result);
  }

  static Element message(Document response, String returnvalue, String text) {
    Element message = response.createElementNS(INO, "ino:message");
    message.setAttributeNS(INO, "ino:returnvalue", returnvalue);
    if (text != null) {
      Element line = response.createElementNS(INO, "ino:messagetext");
      line.setTextContent(text);
      message.appendChild(line);
    }
    return message;
  }

  static DocumentBuilder builder() throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    return factory.newDocumentBuilder();
  }

  static Document parse(String xml) throws Exception {
    return builder().parse(new InputSource(new StringReader(xml)));
  }

  static byte[] serialize(Document doc) throws Exception {
    StringWriter out = new StringWriter();
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
    return out.toString().getBytes("UTF-8");
  }
}
