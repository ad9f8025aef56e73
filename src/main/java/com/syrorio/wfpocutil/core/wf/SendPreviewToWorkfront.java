/*
 * Marks a payload as pending and posts its identifiers and a preview URL to the endpoint given in
 * the "fusionEndpoint" argument. execute resolves the payload path, sets the status and reads the
 * project and request ids through Props, and commits. Non-empty "projectID" and "reqID" arguments
 * then replace those ids. The preview URL uses an Edge Delivery Services configuration when
 * getConfEDSRes finds one through the inherited cq:conf, built from its owner and repo and the
 * path from getEDSPath. Otherwise the URL is the externalizer link for the "previewServerId"
 * argument plus ".html".
 */
package com.syrorio.wfpocutil.core.wf;

import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.WorkflowData;
import com.adobe.granite.workflow.exec.WorkflowProcess;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.syrorio.wfpocutil.core.Props;
import com.syrorio.wfpocutil.core.RESTAPI;
import com.day.cq.commons.Externalizer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

import org.apache.sling.api.resource.PersistenceException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ValueMap;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = WorkflowProcess.class, property = {
                "process.label=SendPreviewToWorkfront",
                "process.description=Sends page preview"
})
public class SendPreviewToWorkfront implements WorkflowProcess
{

    private final Logger log = LoggerFactory.getLogger( this.getClass() );
    private static final String TYPE_JCR_PATH = "JCR_PATH";
    private static final String TYPE_URL = "URL";

    public void execute(WorkItem item, WorkflowSession wfsession, MetaDataMap args) throws WorkflowException
    {
        WorkflowData workflowData = item.getWorkflowData();
        String path = "";

        log.info("*****  WF Step SendPreviewToWorkfront *********");

        // get path
        if (workflowData.getPayloadType().equals(TYPE_JCR_PATH))
        {
            path = workflowData.getPayload().toString();
            log.info("path: " + path);
        }
        else if (workflowData.getPayloadType().equals(TYPE_URL))
        {
            // get path out of URL:
            // /assets.html/content/dam/we-retail/en/activities/morning-yoga.png?itemid=%2Fcontent%2Fdam%2Fwe-retail%2Fen%2Factivities%2Fmorning-yoga.png&_charset_=utf-8&cidx=2&_dc=1574087913999
            String url = workflowData.getPayload().toString();
            String encPath = url.substring(url.indexOf("?itemid=") + "?itemid=".length()).split("&")[0];
            try
            {
                path = URLDecoder.decode(encPath, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                log.error("Error!", e);
            }
            log.info("url: " + url);
            log.info("path: " + path);
        }

        if (path.length() > 0)
        {
            // Only PersistenceException is caught; any other exception leaves execute and fails
            // the step.
            try
            {
                ResourceResolver resolver = wfsession.adaptTo(ResourceResolver.class);
                String fusionURL = args.get("fusionEndpoint", "");
                if (fusionURL.length() == 0)
                {
                    log.error("Fusion URL not set in WF args");
                    return;
                }
                Resource resource = resolver.getResource(path);
                if (resource == null)
                {
                    log.error("no resource found");
                    return;
                }
                String wfID = item.getWorkflow().getId();

                String projID = "";
                String reqID = "";
                // "Tactic" remains the type for any path that is under neither /content/dam/ nor
                // /content/experience-fragments.
                String itemType = "Tactic";
                // Paths under /content/dam/ use the asset variants of the Props helpers and are
                // reported as content fragments.
                if (path.startsWith("/content/dam/"))
                {
                    Props.updateAssetStatus("Pending", resource);
                    projID = Props.getAssetProjID(resource);
                    reqID = Props.getAssetReqID(resource);
                    itemType = "ContentFragment";
                }
                else
                {
                    log.info("about to call getPRojID resource is null: " + (resource == null));
                    log.info("path: " + resource.getPath());
                    Props.updatePageStatus("Pending", resource);
                    projID = Props.getPageProjID(resource);
                    reqID = Props.getPageReqID(resource);
                    if (path.startsWith("/content/experience-fragments"))
                    {
                        itemType = "ExperienceFragment";
                    }
                }

                // Saves the status change before the post; a PersistenceException here is caught
                // below, and nothing is posted.
                resolver.commit();

                // override db values if found in args
                String tempVal = args.get("projectID", "");
                // A non-empty argument overrides the stored id; an empty or missing argument keeps
                // the stored one.
                if (tempVal.length() > 0)
                {
                    projID = tempVal;
                }
                tempVal = args.get("reqID", "");
                if (tempVal.length() > 0)
                {
                    reqID = tempVal;
                }

                String saveZip = args.get("saveZip", "false");
                String itemName = path.substring(path.lastIndexOf( "/" ) + 1);

                // Defaults to "preview" when the argument is missing.
                String serverId = args.get("previewServerId", "preview");

                // preview URL: Edge Delivery Services if configured, otherwise the externalizer link
                Resource confEDSRes = getConfEDSRes(resource);
                String externalizedPayloadPath = "";
                if (confEDSRes == null)
                {
                    Externalizer externalizer = resolver.adaptTo(Externalizer.class);
                    externalizedPayloadPath = externalizer.externalLink(resolver, serverId, path) + ".html";
                }
                else
                {
                    ValueMap vm = confEDSRes.adaptTo(ValueMap.class);
                    String owner = vm.get("owner", String.class);
                    String repo = vm.get("repo", String.class);
                    // The host joins "main", the repo and the owner with double hyphens under
                    // hlx.page, and the path relative to the site root follows it. For example,
                    // repo "site", owner "org" and the path "en/about" give the host
                    // main--site--org.hlx.page with the path /en/about.
                    externalizedPayloadPath = "https://main--"+repo+"--" + owner + ".hlx.page/" + getEDSPath(resource);
                }

                HashMap<String, String> headers = new HashMap<String, String>();
                HashMap<String, Object> fields = new HashMap<String, Object>();
                fields.put("itemPath", path);
                fields.put("wfid", wfID);
                fields.put("projid", projID);
                fields.put("reqid", reqID);
                fields.put("itemType", itemType);
                fields.put("itemName", itemName);
                fields.put("previewURL", externalizedPayloadPath);

                for (String key : fields.keySet())
                {
                    log.info("key: " + fields.get(key));

                }
                // The request carries seven fields and an empty header map.
                RESTAPI.callPostFields(fusionURL, headers, fields);

            } catch (PersistenceException e)
            {
                log.error("Error!", e);
            }
        }
    }

    // Walks from the resource up through its ancestors and returns the first jcr:content/cq:conf
    // value found, or null when no resource up to the root has one.
    private String getConfPath(Resource resource)
    {
        ValueMap vm = resource.adaptTo(ValueMap.class);
        String confPath = vm.get("jcr:content/cq:conf", String.class);
        while (confPath == null && resource.getParent() != null)
        {
            resource = resource.getParent();
            vm = resource.adaptTo(ValueMap.class);
            confPath = vm.get("jcr:content/cq:conf", String.class);
        }
        return confPath;
    }

    private Resource getConfEDSRes(Resource resource)
    {
        Resource confEDSRes = null;

        String confPath = getConfPath(resource);
        if (confPath != null)
        {
            // The configuration is read from a fixed node below the configuration path; when that
            // node is missing, null is returned and the caller uses the externalizer link.
            confEDSRes = resource.getResourceResolver().getResource(confPath + "/settings/cloudconfigs/edge-delivery-service-configuration/jcr:content");
        }

        return confEDSRes;
    }

    // Returns the payload path relative to the nearest ancestor that has an "index" child. For
    // example, /content/site/en/about, where /content/site has "index", gives "en/about". A page
    // named "index", or the site root itself, maps to "".
    private String getEDSPath(Resource siteRoot)
    {
        // The path is read before the loop below reuses siteRoot as the walk cursor.
        String path = siteRoot.getPath();

        if (siteRoot.getName().equalsIgnoreCase( "index" ) )
        {
            // the index page maps to the site root
            return "";
        }

        // walk up to the site root, the first ancestor that has an "index" child
        while (siteRoot.getChild( "index" ) == null && siteRoot.getParent() != null)
        {
            siteRoot = siteRoot.getParent();
        }

        String sitePath = siteRoot.getPath();
        // The +1 skips the slash between the site root and the rest of the path.
        return path.equals(sitePath) ? "" : path.substring(sitePath.length() + 1);
    }
}
