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
        log = Category.getInstance(com.zallador.nl.xlink.XLinkServlet.class.getName());
    }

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

    protected String echoRequest(HttpServletRequest request)
    {
        String echo = "<P>Received parameters: </P><PARMS>";
        String value;
        for(Enumeration parameterNames = request.getParameterNames(); parameterNames.hasMoreElements(); echo = (new StringBuffer(String.valueOf(value))).append("</PARM>").toString())
        {
            String parm = (String)parameterNames.nextElement();
            String values[] = request.getParameterValues(parm);
            value = (new StringBuffer(String.valueOf(echo))).append("<PARM name=\"").append(LoadServlet.escapeHtml(parm)).append("\">").append(LoadServlet.escapeHtml(values[0])).toString();
            int l = values.length;
            for(int i = 1; i < l; i++)
                value = (new StringBuffer(String.valueOf(value))).append(",").append(LoadServlet.escapeHtml(values[i])).toString();

        }

        return (new StringBuffer(String.valueOf(echo))).append("</PARMS>").toString();
    }

    private InputStream getInputFromURI(String uri)
        throws Exception
    {
        if(uri.startsWith("http://"))
            return (new URL(uri)).openStream();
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
            if(xlinkdoc != null && xlinkdoc.length() > 0)
            {
                log.debug((new StringBuffer("Request received: xlink doc URI=")).append(xlinkdoc).toString());
                if(INOXLinkConfig.getInstance().isOutputNormalized())
                    location = xlinkdoc.startsWith("http://") ? xlinkdoc : getServletContext().getRealPath(xlinkdoc);
                else
                    in = getInputFromURI(xlinkdoc);
            } else
            if(xlinksrc != null && xlinksrc.length() > 0)
            {
                log.debug((new StringBuffer("Request received, client sent:\n")).append(xlinksrc).toString());
                in = new ByteArrayInputStream(xlinksrc.getBytes());
            } else
            {
                log.error("No correct parameter specified");
                throw new Exception((new StringBuffer("<error><msg>Specify xlinkdoc or xlinksrc as request parameter</msg><request>")).append(echoRequest(request)).append("</request></error>").toString());
            }
        }
        catch(Exception exc)
        {
            log.error("Error thrown", exc);
            out.println((new StringBuffer("<error><![CDATA[")).append(exc.toString()).append("]]></error>").toString());
            out.close();
            return;
        }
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
            out.println((new StringBuffer("<error><![CDATA[")).append(inoex.getMessage()).append("]]></error>").toString());
            out.close();
            return;
        }
        String result = xlink.getXMLResult();
        log.debug((new StringBuffer("request processed, sending following result back\n")).append(result).toString());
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
