/*
 * Records an external review decision on a page or asset and advances the matching workflow. The
 * request gives the item path, a status code, the workflow id, a project id and an optional
 * request id. The code checks the parameters and resolves the item. It writes the approved or
 * rejected status and the ids through Props, copies them into the workflow's metadata, completes
 * the first active work item, and commits. Every outcome is returned as a one-field JSON object
 * such as {"Error":"Missing Parameters!"}.
 */
package com.syrorio.wfpocutil.core.servlets;

import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.Status;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.Workflow;
import com.adobe.granite.workflow.exec.WorkflowData;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.syrorio.wfpocutil.core.Props;

import java.io.IOException;
import java.util.List;

import javax.servlet.Servlet;
import javax.servlet.ServletException;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.request.RequestParameter;
import org.apache.sling.api.resource.PersistenceException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.osgi.framework.Constants;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Strict path matching keeps requests with selectors or extensions from being routed here.
 */
@Component(service = Servlet.class,
        property = {
                Constants.SERVICE_DESCRIPTION + "=Servlet",
                "sling.servlet.methods=POST",
                "sling.servlet.paths="+ "/bin/poc/updatestatus",
                "sling.servlet.paths.strict=true",
         })
public class UpdateStatus extends SlingAllMethodsServlet {
    private final Logger log = LoggerFactory.getLogger(this.getClass());

    @Override
    protected void doGet(final SlingHttpServletRequest req, final SlingHttpServletResponse resp) throws ServletException, IOException {
        String response = processCall(req);

        resp.setContentType("application/json");
        resp.getWriter().write(response);
    }
    @Override
    protected void doPost(final SlingHttpServletRequest req, final SlingHttpServletResponse resp) throws ServletException, IOException {
        String response = processCall(req);

        resp.setContentType("application/json");
        resp.getWriter().write(response);
    }

    // Returns JSON text for the caller to write. It returns early on missing parameters or an
    // unresolved path, and its success result is the "Info" message set once the resource is
    // found.
    private String processCall(final SlingHttpServletRequest req){
        String retVal = "{}";
        String status, itemPath, wfID, projID, reqID;
        RequestParameter rpItemPath = req.getRequestParameter("itemPath");
        RequestParameter rpStatus = req.getRequestParameter("status");
        RequestParameter rpWFID = req.getRequestParameter("wfid");
        RequestParameter rpProjID = req.getRequestParameter("projectid");
        RequestParameter rpReqID = req.getRequestParameter("reqid");
        // Status, itemPath, wfid and projectid are required; reqid is optional and becomes an
        // empty string when absent.
        if (rpStatus != null && rpItemPath != null && rpWFID != null && rpProjID != null){
            status = rpStatus.getString().trim();
            itemPath = rpItemPath.getString().trim();
            wfID = rpWFID.getString().trim();
            projID = rpProjID.getString().trim();
            reqID = rpReqID!=null?rpReqID.getString().trim():"";
            log.info("receiving: status="+status);
            log.info("receiving: wfid="+wfID+" | itemPath="+itemPath);
            log.info("receiving: projid="+projID+" | reqid="+reqID);
        } else {
            return udpateResponse("Error", "Missing Parameters!");
        }
        ResourceResolver resolver = req.getResourceResolver();
        Resource resource = resolver.getResource(itemPath);

        if(resource != null) {
            retVal = udpateResponse("Info", "Resource found.");
            String showStatus = "Pending";
            // Only "APP" in any letter case counts as approval, so "app" gives Approved while
            // "REJ" or an empty value gives Rejected.
            if (status.equalsIgnoreCase("APP")){
                showStatus = "Approved";
            }
            if (!status.equalsIgnoreCase("APP")){
                showStatus = "Rejected";
            }
            // The type is compared without regard to case. For any other type nothing is written
            // to the item, but the workflow is still updated below.
            if(resource.getResourceType().equalsIgnoreCase("cq:page")) {
                Props.updatePageStatus(showStatus, resource);
                Props.addProjIDPage(projID,resource);
                Props.addPageReqID(reqID,resource);
            } else if(resource.getResourceType().equalsIgnoreCase("dam:asset")){
                Props.updateAssetStatus(showStatus,resource);
                Props.addProjIDAsset(projID, resource);
                Props.addAssetReqID(reqID,resource);
            } else {
                log.info("Could not find jcr type");
            }
        } else {
            return udpateResponse("Error", "Resource not found at:"+itemPath);
        }
        try {
            WorkflowSession workflowSession = resolver.adaptTo(WorkflowSession.class);
            // The metadata keys pocstatus, projID and reqID take the raw status code, not the
            // display text.
            Workflow workflow = workflowSession.getWorkflow(wfID);
            log.info("WF State: "+" "+workflow.getState());
            WorkflowData workflowData = workflow.getWorkflowData();
            MetaDataMap mdm = workflowData.getMetaDataMap();
            mdm.put("pocstatus",status);
            mdm.put("projID", projID);
            mdm.put("reqID", reqID);
            // Metadata is saved before the work item is completed, so the next step can already
            // read these values.
            workflowSession.updateWorkflowData(workflow, workflowData);

            //complete the work item if found
            List<WorkItem> workItemList = workflow.getWorkItems();
            if (workItemList!=null)log.info("list length: "+workItemList.size());
            // Only the first item whose status is ACTIVE is completed, along the first route
            // returned for it, and the loop then stops.
            for(WorkItem item : workItemList){
                log.info("item id: "+item.getId());
                if(item.getStatus().equals(Status.ACTIVE)){
                    workflowSession.complete(item,workflowSession.getRoutes(item,false).get(0));
                    log.info("item IS active: "+item.getId()+" - "+ item.getStatus());
                    break;
                } else {
                    log.info("item not active: "+item.getId()+" - "+ item.getStatus());
                }
            }

            // The commit is what persists the changes made on the page or asset and any pending
            // changes on the resolver.
            resolver.commit();

            return retVal;
        } catch (WorkflowException | PersistenceException e) {
            log.error("Error!", e);
            // On a workflow or persistence failure the reply names the workflow id. The earlier
            // "Resource found." result is replaced.
            retVal = udpateResponse("Error", "Error updating workflow "+wfID);
        }

        return retVal;
    }

    // The type becomes the JSON key and the message its value, both escaped.
    private String udpateResponse(final String type, final String msg){
        return "{\""+escapeJson(type)+"\":\""+escapeJson(msg)+"\"}";
    }

    // escapes quotes, backslashes and control characters for use inside a JSON string
    private String escapeJson(final String value){
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()){
            if (c == '"' || c == '\\'){
                sb.append('\\').append(c);
            } else if (c < 0x20){
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
