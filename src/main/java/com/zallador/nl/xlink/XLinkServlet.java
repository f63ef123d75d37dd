/*
 * Serves GET and POST alike by joining an xlink document and returning the result as XML. init
 * configures log4j and the shared INOXLinkConfig once. processRequest then takes the document
 * either as a URI ("xlinkdoc") or as the posted source text ("xlinksrc"), hands it to
 * INOXLinkJoin, and writes the joined XML back. Any failure is reported to the client as an error
 * element instead of an HTTP error, and the writer is closed on every path.
 */
package com.zallador.nl.xlink;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;

public class XLinkServlet
    extends HttpServlet
{
    Category log;
    public XLinkServlet() {
        log = Category.getInstance(XLinkServlet.class.getName());
    }

    /**
     * The log4j properties are read from the webapp's WEB-INF/config folder, and a failure to set
     * up the shared configuration stops the servlet from starting by rethrowing it as a
     * ServletException.
     */
    public void init(ServletConfig config)
        throws ServletException
    {
        super.init(config);
        String propfile = config.getServletContext().getRealPath("/WEB-INF/config/log4j.properties");
        PropertyConfigurator.configure(propfile);
        try {
            INOXLinkConfig.getInstance(config);
        }
        catch(INOXlinkException exc) {
            throw new ServletException(exc);
        }
    }

    /**
     * Builds an XML fragment listing each request parameter, with multiple values joined by
     * commas, for the error reply when neither expected parameter is given.
     */
    protected String echoRequest(HttpServletRequest request)
    {
        String echo = "<P>Received parameters: </P><PARMS>";
        for(Enumeration parameterNames = request.getParameterNames(); parameterNames.hasMoreElements();)
        {
            String parm = (String)parameterNames.nextElement();
            String values[] = request.getParameterValues(parm);
            echo += "<PARM name=\"" + LoadServlet.escapeHtml(parm) + "\">" + LoadServlet.escapeHtml(values[0]);
            for(int i = 1; i < values.length; i++)
                echo += "," + LoadServlet.escapeHtml(values[i]);
            echo += "</PARM>";
        }

        return echo + "</PARMS>";
    }

    /**
     * Absolute http URLs are opened directly; any other string is looked up as a resource of the
     * web application.
     */
    private InputStream getInputFromURI(String uri)
        throws Exception
    {
        if(uri.startsWith("http://"))
            return new URL(uri).openStream();
        else
            return getServletContext().getResourceAsStream(uri);
    }

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        response.setContentType("text/xml");
        PrintWriter out = response.getWriter();
        String xlinkdoc = request.getParameter("xlinkdoc");
        String xlinksrc = request.getParameter("xlinksrc");
        InputStream in = null;
        String location = null;
        try {
            // xlinkdoc wins when both parameters are present; empty strings count as absent.
            if(xlinkdoc != null && xlinkdoc.length() > 0)
            {
                log.debug("Request received: xlink doc URI=" + xlinkdoc);
                // In normalized output mode the joiner gets a location (the URL, or the
                // file-system path of a webapp resource) rather than an open stream.
                if(INOXLinkConfig.getInstance().isOutputNormalized())
                    location = xlinkdoc.startsWith("http://") ? xlinkdoc : getServletContext().getRealPath(xlinkdoc);
                else
                    in = getInputFromURI(xlinkdoc);
            } else
            if(xlinksrc != null && xlinksrc.length() > 0)
            {
                log.debug("Request received, client sent:\n" + xlinksrc);
                in = new ByteArrayInputStream(xlinksrc.getBytes());
            } else
            {
                log.error("No correct parameter specified");
                // The message is itself XML so it can be embedded in the error reply written by
                // the catch below.
                throw new Exception("<error><msg>Specify xlinkdoc or xlinksrc as request parameter</msg><request>" + echoRequest(request) + "</request></error>");
            }
        }
        catch(Exception exc)
        {
            log.error("Error thrown", exc);
            // Wrapped in CDATA so the exception text, including any markup in its message, does
            // not break the XML reply.
            out.println("<error><![CDATA[" + exc + "]]></error>");
            out.close();
            return;
        }
        // Reached only when either location or the input stream has been set above; location
        // selects the path-based build.
        INOXLinkJoin xlink = new INOXLinkJoin();
        try
        {
            xlink.init();
            if(location != null)
                xlink.buildDocument(location);
            else
                xlink.buildDocument(in);
        }
        catch(INOXlinkException inoex)
        {
            log.error("Failed to build document", inoex);
            out.println("<error><![CDATA[" + inoex.getMessage() + "]]></error>");
            out.close();
            return;
        }
        String result = xlink.getXMLResult();
        log.debug("request processed, sending following result back\n" + result);
        out.println(result);
        out.close();
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        processRequest(request, response);
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        processRequest(request, response);
    }


}
