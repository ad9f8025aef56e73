/*
 * Fills a JSON template from the step arguments with values from the payload and posts the result
 * to an endpoint. execute resolves the payload path for JCR_PATH and URL payloads. It then
 * requires the "fusionEndpoint" and "json" arguments and an existing resource, and otherwise
 * returns early with a logged error. Each <<key>> placeholder in the template is replaced by the
 * workflow id, the path, the last path segment, the title, or a property read from the payload's
 * jcr:content child, or from the resource itself when that child is missing. The result is sent as
 * one form field named "json", with no extra headers.
 */
package com.syrorio.wfpocutil.core.wf;

import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.WorkflowData;
import com.adobe.granite.workflow.exec.WorkflowProcess;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.syrorio.wfpocutil.core.RESTAPI;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

import javax.jcr.Session;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ValueMap;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = WorkflowProcess.class, property = {
        "process.label=SendJSON",
        "process.description=Description Value"
})
public class SendJson implements WorkflowProcess {

    private final Logger log = LoggerFactory.getLogger(this.getClass());
    private static final String TYPE_JCR_PATH = "JCR_PATH";
    private static final String TYPE_URL = "URL";

    public void execute(WorkItem item, WorkflowSession wfsession, MetaDataMap args) throws WorkflowException {
        WorkflowData workflowData = item.getWorkflowData();
        String path = "";

        log.info("*****  WF Step SendJson *********");

        // get path
        if (workflowData.getPayloadType().equals(TYPE_JCR_PATH)) {
            path = workflowData.getPayload().toString();
            log.info("path: " + path);
        } else if (workflowData.getPayloadType().equals(TYPE_URL)) {
            // get path out of URL:
            // /assets.html/content/dam/we-retail/en/activities/morning-yoga.png?itemid=%2Fcontent%2Fdam%2Fwe-retail%2Fen%2Factivities%2Fmorning-yoga.png&_charset_=utf-8&cidx=2&_dc=1574087913999
            String url = workflowData.getPayload().toString();
            // The text after "?itemid=", up to the next "&", is the URL-encoded payload path.
            String encPath = url.substring(url.indexOf("?itemid=") + "?itemid=".length()).split("&")[0];
            try {
                path = URLDecoder.decode(encPath, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                log.error("Error!", e);
            }
            log.info("url: " + url);
            log.info("path: " + path);
        }

        if (path.length() > 0) {
            // Load session, resolver
            Session session = wfsession.adaptTo(Session.class);
            ResourceResolver resolver = wfsession.adaptTo(ResourceResolver.class);

            // Build JSON
            String fusionURL = args.get("fusionEndpoint", "");
            if (fusionURL.length() == 0) {
                log.error("Fusion URL not set in WF args");
                return;
            }

            String jsonString = args.get("json", "");
            if (jsonString.length() == 0) {
                log.error("JSON not set in WF args");
                return;
            }

            Resource resource = resolver.getResource(path);
            if (resource == null) {
                log.error("no resource found");
                return;
            }
            Resource contentResource = resource.getChild("jcr:content");
            // Page and asset properties live on jcr:content, so placeholders read from it when it
            // exists.
            ValueMap vm = (contentResource != null) ? contentResource.getValueMap() : resource.getValueMap();

            String wfID = item.getWorkflow().getId();
            // For /content/site/en/about the name is "about".
            String itemName = path.substring(path.lastIndexOf("/") + 1);

            HashMap<String, String> headers = new HashMap<String, String>();

            // 3 possibilities: fixed text, property, or predefined ids (WFID, PATH))
            StringBuilder sb = new StringBuilder();
            // pos marks the first template character not yet copied; each pass copies the literal
            // text up to the next "<<" and then one substituted value.
            int pos = 0;
            while (pos < jsonString.length()) {
                int pos2 = jsonString.indexOf("<<", pos);
                if (pos2 < 0) {
                    sb.append(jsonString.substring(pos));
                    break;
                }
                sb.append(jsonString.substring(pos, pos2));
                int pos3 = jsonString.indexOf(">>", pos2);
                // An opening "<<" with no closing ">>" ends the output: the literal text before it
                // is kept and the rest of the template is dropped.
                if (pos3 < 0) {
                    break;
                }
                // Skips the two closing characters. In the template {"id":"<<$WFID$>>"}, pos2 is 7
                // and pos3 is 15, so the key is "$WFID$" and pos becomes 17.
                pos = pos3 + 2;

                String key = jsonString.substring(pos2 + 2, pos3);
                switch (key) {
                    // The three predefined values are inserted without JSON escaping.
                    case "$WFID$":
                        sb.append(wfID);
                        break;
                    case "$PATH$":
                        sb.append(path);
                        break;
                    case "$NAME$":
                        sb.append(itemName);
                        break;
                    case "$TITLE$":
                        // Falls back to the item name when the resource has no jcr:title.
                        String title = vm.get("jcr:title", itemName);
                        sb.append(StringEscapeUtils.escapeJson(title));
                        break;
                    // Any other key is looked up as a property name. A missing property inserts an
                    // empty string. Title and property values are escaped for a JSON string.
                    default:
                        String prop = vm.get(key, "");
                        sb.append(StringEscapeUtils.escapeJson(prop));
                }
            }
            String json = sb.toString();
            log.info("json: " + json);
            HashMap<String, Object> fields = new HashMap<String, Object>();
            fields.put("json", json);

            // Posts once per execution; the return value of callPostFields is not used here.
            RESTAPI.callPostFields(fusionURL, headers, fields);

        }
    }
}
