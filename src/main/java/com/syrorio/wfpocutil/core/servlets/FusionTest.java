/*
 * Provides a diagnostic echo endpoint at /bin/poc/fusiontest. Both GET and POST list every request
 * parameter as one "name : value" line, log the text, and return it as plain text. Form fields
 * show their value and file uploads show their file name.
 */
package com.syrorio.wfpocutil.core.servlets;

import java.io.IOException;
import java.util.Set;

import javax.servlet.Servlet;
import javax.servlet.ServletException;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.request.RequestParameter;
import org.apache.sling.api.request.RequestParameterMap;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.osgi.framework.Constants;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = Servlet.class,
        property = {
            Constants.SERVICE_DESCRIPTION + "=Servlet",
            "sling.servlet.methods=GET",
            "sling.servlet.methods=POST",
            "sling.servlet.paths="+ "/bin/poc/fusiontest",
         })
public class FusionTest extends SlingAllMethodsServlet {
    private final Logger log = LoggerFactory.getLogger(this.getClass());

    @Override
    protected void doGet(final SlingHttpServletRequest req, final SlingHttpServletResponse resp) throws ServletException, IOException {

        processCall(req, resp);
    }
    @Override
    protected void doPost(final SlingHttpServletRequest req, final SlingHttpServletResponse resp) throws ServletException, IOException {

        processCall(req, resp);
    }

    private void processCall(final SlingHttpServletRequest req, final SlingHttpServletResponse resp) throws IOException {
        String response = "";

        // list form fields by value and uploads by file name
        RequestParameterMap requestParameterMap = req.getRequestParameterMap();
        Set<String> rpNames = requestParameterMap.keySet();
        for (String key : rpNames){
            // getValue yields only the first value, so a repeated parameter contributes just one
            // line.
            RequestParameter parameter = requestParameterMap.getValue(key);
            if (parameter.isFormField()){
                response+=key + " : "+parameter.getString() + "\n";
            } else {
                // Uploads are shown by file name only; the content is never read.
                response+=key + " : "+parameter.getFileName() + "\n";
            }
        }

        log.info("FUSION GETS: "+response);

        resp.setContentType("text/plain");
        // For a field a=1 and an upload field f holding photo.png, the body is "SENT TO ME:\na :
        // 1\nf : photo.png\n\n".
        resp.getWriter().write("SENT TO ME:"+"\n"+response+"\n");

    }
}
