/*
 * Exposes a Sling servlet at /bin/poc/contentapi whose POST reads a JSON object from the request
 * body, passes its "instructions" array and the request's resource resolver to the injected
 * ContentManipulator, and answers with a JSON summary. The summary's status and message are
 * derived from the "message" field of each returned result object. GET does nothing and writes no
 * body.
 */
package com.syrorio.wfpocutil.core.servlets;

import com.syrorio.wfpocutil.core.services.ContentManipulator;

import java.io.IOException;
import java.io.StringWriter;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonWriter;
import javax.servlet.Servlet;
import javax.servlet.ServletException;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.osgi.framework.Constants;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers the servlet for GET and POST on a fixed path rather than on a resource type.
 */
@Component(service = Servlet.class,
        property = {
                Constants.SERVICE_DESCRIPTION + "=Servlet",
                "sling.servlet.methods=GET",
                "sling.servlet.methods=POST",
                "sling.servlet.paths="+ "/bin/poc/contentapi",
        })

public class ContentAPI extends SlingAllMethodsServlet {
    @Reference
    protected ContentManipulator contentManipulator;
    private static final Logger log = LoggerFactory.getLogger(ContentAPI.class);

    @Override
    protected void doGet(final SlingHttpServletRequest req, final SlingHttpServletResponse resp) throws ServletException, IOException {
        //doing nothing as just a stub
    }
    @Override
    protected void doPost(final SlingHttpServletRequest req, final SlingHttpServletResponse resp) throws ServletException, IOException {
        JsonReader jsonReader = Json.createReader(req.getInputStream());
        JsonObject json = jsonReader.readObject();
        jsonReader.close();
        log.info("incoming json: "+json.toString());
        // A missing "instructions" key, or one holding a non-array value such as a string, gives
        // null here and leads to the error branch below.
        JsonArray jaInstructions = json.get("instructions") instanceof JsonArray ? json.getJsonArray("instructions") : null;
        String msg = "";
        String status = "none";
        log.info("contentManipulator is null: "+(contentManipulator==null));
        JsonArray ja = null;

        if (jaInstructions != null && !jaInstructions.isEmpty()){

            // The resolver is the requesting user's own, so any changes the manipulator makes run
            // with that user's access.
            ja = contentManipulator.performInstructions(jaInstructions, req.getResourceResolver());
            status = "success";
            // Each result must be an object carrying a string "message". For example, results with
            // messages "success" and "Not found" give status "Error Detected" and msg " | Not
            // found".
            for (int i=0; i<ja.size(); i++){
                String result = ja.getJsonObject(i).getString("message");
                if (!result.equalsIgnoreCase("success")){
                    status = "Error Detected";
                    msg += " | "+result;
                }
            }
        } else {
            msg = "Malformed json submitted. No instructions element found.";
            status = "Error";
            // An empty array keeps "results" present in every response.
            ja = Json.createArrayBuilder().build();
        }
        //craft a rich response
        JsonObjectBuilder joObjectBuilder = Json.createObjectBuilder();
        joObjectBuilder.add("status",status)
                .add("message", msg)
                .add("results",ja);

        JsonObject joResponse = joObjectBuilder.build();
        StringWriter stringWriter = new StringWriter();
        JsonWriter writer = Json.createWriter(stringWriter);
        writer.writeObject(joResponse);
        writer.close();
        resp.setContentType("application/json");
        // The response has status "success", "Error Detected" or "Error", plus the collected
        // message and the raw results array.
        resp.getWriter().write(stringWriter.getBuffer().toString());
    }
}
