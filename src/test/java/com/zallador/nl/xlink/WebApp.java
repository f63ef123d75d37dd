/*
 * Starts one Jetty server for the whole test run and posts URL-encoded forms to its servlets,
 * giving back the raw response body. start is synchronized and does nothing once server is set, so
 * post can call it every time, and base is only filled in after the server has started.
 */
package com.zallador.nl.xlink;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test helper: deploys src/main/webapp with its own web.xml on Jetty, as
 * mvn jetty:run does, and calls its servlets over HTTP.
 */
class WebApp {
  static Server server;
  static String base;

  static synchronized void start() throws Exception {
    if (server == null) {
      // Port 0 takes a free port, which is read back from the first connector once the server is
      // running.
      server = new Server(0);
      server.setHandler(new WebAppContext("src/main/webapp", "/"));
      server.start();
      base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }
  }

  /** POSTs the name/value pairs as a form to path and answers the response body. */
  static String post(String path, String[] params) throws Exception {
    start();
    StringBuffer form = new StringBuffer();
    // params alternates names and values, and only the values are encoded, so {"a", "x y"} sends
    // a=x+y.
    for (int i = 0; i < params.length; i += 2) {
      form.append(i == 0 ? "" : "&").append(params[i]).append("=")
          .append(URLEncoder.encode(params[i + 1], "UTF-8"));
    }
    HttpURLConnection con = (HttpURLConnection) new URL(base + path).openConnection();
    con.setDoOutput(true);
    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    OutputStream out = con.getOutputStream();
    out.write(form.toString().getBytes("UTF-8"));
    out.close();
    // Statuses of 400 and above have their body on the error stream, so error pages reach the
    // tests as text.
    InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    for (int n; (n = in.read(buf)) > 0;) {
      body.write(buf, 0, n);
    }
    in.close();
    // ISO-8859-1 maps each byte to one char, so ASCII markup comes back intact whatever charset
    // the servlet wrote.
    return body.toString("ISO-8859-1");
  }
}
