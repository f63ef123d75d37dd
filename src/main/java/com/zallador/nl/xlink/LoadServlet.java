/*
 * Loads a test data set into a Tamino database named by the dburi request parameter, writing
 * progress as HTML. processRequest opens an HTTPConnection and posts three schema definitions and
 * then six documents from the web application's /data folder, in a fixed order. It stops at the
 * first step the server rejects by throwing ServletException with the server's reply. It is
 * synchronized because connection and result are instance fields that insertSchema, insertFile and
 * getResult share across requests.
 */
package com.zallador.nl.xlink;

import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.NVPair;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoadServlet extends HttpServlet {
  HTTPConnection connection;
  /**
   * Body of the latest server reply, read by getResult when a step fails.
   */
  String result;
  String getResult(){
    return result;
  }

  /**
   * Escapes the five HTML-special characters so echoed request values print as text; for example
   * a<b becomes a&lt;b.
   */
  static String escapeHtml(String text) {
    if (text == null) {
      return null;
    }
    StringBuffer sb = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  boolean insertSchema(String reqUri, File file) throws Exception{
    // The buffer is sized from the file's byte length and one read call supplies the text, of
    // which len chars are sent. An empty file makes read return -1, the String constructor then
    // throws, and processRequest wraps that in ServletException.
    char[] buffer = new char[(int)file.length()];
    FileReader rdr = new FileReader(file);
    int len = rdr.read(buffer);
    rdr.close();
    HTTPResponse resp = connection.Post(reqUri,
      new NVPair[] {new NVPair("_define",new String(buffer, 0, len))} );
    result = new String(resp.getData());
    // Definition counts as successful only if the reply contains returnvalue 0 past its first
    // character.
    if (result.indexOf("ino:returnvalue=\"0\"")> 0){
      return true;
    }
    return false;
  }

  boolean insertFile(String reqUri, File file) throws Exception{
    char[] buffer = new char[(int)file.length()];
    FileReader rdr = new FileReader(file);
    int len = rdr.read(buffer);
    rdr.close();
    HTTPResponse resp = connection.Post(reqUri,
      new NVPair[] {new NVPair("_process",new String(buffer, 0, len))} );
    result = new String(resp.getData());
    // A stored document is recognised by an ino:id attribute in the reply.
    if (result.indexOf("ino:id=")> 0){
      return true;
    }
    return false;
  }


  public synchronized void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {



    String dburi = request.getParameter("dburi");
    URL url = new URL(dburi);
    connection = new HTTPConnection(url);
    String datapath = getServletContext().getRealPath("/data");
    // Requests go to XLINKTEST under the database path; a dburi with path /tamino/db gives
    // /tamino/db/XLINKTEST.
    String reqURI = url.getFile() + "/XLINKTEST";

    PrintWriter out = response.getWriter();
    out.print("dburi: "+escapeHtml(dburi)+"<br>");
    out.print("datapath: "+escapeHtml(datapath)+"<br>");
    out.print("reqURI: "+escapeHtml(reqURI)+"<br>");
    out.print("<hr>");

    out.print("<p>Let\'s define the schema\'s</p>");

    out.print("Define schema customer<br>");
    // Schemas are defined before any document is posted, and each step runs only if the previous
    // one returned true.
    try {
      if(!insertSchema(reqURI,
                       new File(datapath + "/tsd schema/customer.TSD"))){
        throw new ServletException(getResult());
      }
      out.print("Define schema appointment<br>");
      if(!insertSchema(reqURI,
                        new File(datapath + "/tsd schema/appointment.TSD"))){
        throw new ServletException(getResult());
      }
      out.print("Define schema user<br>");
      if(!insertSchema(reqURI,
                        new File(datapath + "/tsd schema/user.TSD"))){
        throw new ServletException(getResult());
      }
      out.print("<p>&nbsp;<p><hr><p>Loading testdata ...</p>");
      out.print("Start with customer<br>");
      if(!insertFile(reqURI,
                      new File(datapath + "/customer1.xml"))){
        throw new ServletException(getResult());
      }
      out.print("Next customer<br>");
      if(!insertFile(reqURI,
                      new File(datapath + "/customer2.xml"))){
        throw new ServletException(getResult());
      }
      out.print("Start with user<br>");
      if(!insertFile(reqURI,
                      new File(datapath + "/user1.xml"))){
        throw new ServletException(getResult());
      }
      out.print("Next user<br>");
      if(!insertFile(reqURI,
                      new File(datapath + "/user2.xml"))){
        throw new ServletException(getResult());
      }
      out.print("Start with appointment<br>");
      if(!insertFile(reqURI,
                      new File(datapath + "/appointment1.xml"))){
        throw new ServletException(getResult());
      }
      out.print("Next appointment<br>");
      if(!insertFile(reqURI,
                      new File(datapath + "/appointment2.xml"))){
        throw new ServletException(getResult());
      }
    } catch (ServletException servexc){
      throw servexc;
    } catch (Exception exc) {
      throw new ServletException(exc);
    }
    out.print("<p>All data has been loaded</p>");
    out.print("<p align='center'><a href='index.jsp'>Go back to start page</a></p>");

  }

    /**
     * Handles the HTTP <code>POST</code> method.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // GET and POST both run the same loading sequence.
        processRequest(request, response);
    }

    /**
     * Handles the HTTP <code>GET</code> method.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }



}
