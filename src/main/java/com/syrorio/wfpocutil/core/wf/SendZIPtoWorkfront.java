/*
 * An AEM workflow step that resolves the payload to a repository path, turns the page or content
 * fragment there into a ZIP through the HTMLtoZIP service, and posts it with identifying fields to
 * the endpoint named in the step arguments. A JCR_PATH payload is used as is, while a URL payload
 * has its itemid parameter decoded. Before posting, the item's status is set to Pending, its
 * project and request IDs are read through Props, and the change is committed. The ZIP goes inline
 * as a field, or, when sendBinary is not "true", saveZipToDam stores it as a DAM asset and only
 * that path is sent.
 */
package com.syrorio.wfpocutil.core.wf;

import com.adobe.granite.asset.api.Asset;
import com.adobe.granite.asset.api.AssetManager;
import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.WorkflowData;
import com.adobe.granite.workflow.exec.WorkflowProcess;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.syrorio.wfpocutil.core.Props;
import com.syrorio.wfpocutil.core.RESTAPI;
import com.syrorio.wfpocutil.core.models.ServiceDoc;
import com.syrorio.wfpocutil.core.services.HTMLtoZIP;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

import javax.jcr.Session;

import org.apache.sling.api.resource.PersistenceException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * process.label is the name this step is listed under when it is picked in a workflow model.
 */
@Component(service = WorkflowProcess.class, property = { "process.label=Send ZIP to Workfront",
						"process.description=Description Value" })
public class SendZIPtoWorkfront implements WorkflowProcess {

	private final Logger log = LoggerFactory.getLogger(this.getClass());

	// Injected by OSGi Declarative Services, and used for both the content fragment and the page
	// conversion.
	@Reference
	private HTMLtoZIP htmLtoZIP;

	private static final String TYPE_JCR_PATH = "JCR_PATH";
	private static final String TYPE_URL = "URL";

	@Override
	public void execute(WorkItem item, WorkflowSession wfsession, MetaDataMap args) throws WorkflowException {

		WorkflowData workflowData = item.getWorkflowData();

		log.info("*****  WF Step SendPDFtoWorkfront *********");

		String itemPath = "";
		// Any other payload type leaves itemPath empty, so the step ends without doing anything.
		if (workflowData.getPayloadType().equals(TYPE_JCR_PATH)) {
			itemPath = workflowData.getPayload().toString();
			log.info("path: " + itemPath);
		} else if (workflowData.getPayloadType().equals(TYPE_URL)) {
			// get the URL and extract the encoded item path from its itemid parameter
			String url = workflowData.getPayload().toString();
			// The URL must contain "?itemid="; the path is the text after it up to the first "&" or the end.
			// For example "...?itemid=%2Fcontent%2Fsite&x=1" decodes to "/content/site".
			String encPath = url.substring(url.indexOf("?itemid=") + ("?itemid=").length()).split("&")[0];
			try {
				// If decoding fails, itemPath stays empty and the check below skips the rest of
				// the step.
				itemPath = URLDecoder.decode(encPath, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				log.error("Error!", e);
			}
			log.info("url: " + url);
			log.info("path: " + itemPath);
		}

		// An empty path means an unsupported payload or a failed decode, and the step returns
		// quietly without raising a WorkflowException.
		if (itemPath.length()>0) {
			Session session = wfsession.adaptTo(Session.class);
			ResourceResolver resourceResolver = wfsession.adaptTo(ResourceResolver.class);

			// fusionEndpoint is required, and without it nothing is converted, updated or sent.
			String fusionURL = args.get("fusionEndpoint", "");
			if (fusionURL.length() == 0) {
				log.error("Fusion URL not set in WF args");
				return;
			}
			String sendBinary = args.get("sendBinary", "true");

			byte[] zip = null;

			// call the service to convert to ZIP
			if (itemPath.startsWith("/content/dam/")) {
				// Paths under /content/dam/ are treated as content fragments, and all other paths
				// are converted as pages with fixed arguments.
				zip = htmLtoZIP.cfToZip(itemPath, null, null, null, resourceResolver);
			} else {
				zip = htmLtoZIP.pageToZip(itemPath, "forzip", "html", "", resourceResolver);
			}

			// set the ServiceDoc with the zip content
			if (zip != null) {
				// A null ZIP skips everything below, so the item gets no status update and no POST
				// is made.
				ServiceDoc inDoc = new ServiceDoc();
				inDoc.setContent(zip);
				inDoc.setContentType("application/zip");

				// The resource is looked up only after conversion, and if it is missing the step
				// returns before any status is written.
				Resource resource = resourceResolver.getResource(itemPath);
				if (resource == null) {
					log.error("no resource found");
					return;
				}
				String wfID = item.getWorkflow().getId();

				// define these here, get them from the page or asset
				String projID = "";
				String reqID = "";
				// Tactic remains the type for pages outside /content/experience-fragments.
				String itemType = "Tactic";

				if (itemPath.startsWith("/content/dam/")) {
					Props.updateAssetStatus("Pending", resource);
					projID = Props.getAssetProjID(resource);
					reqID = Props.getAssetReqID(resource);
					itemType = "ContentFragment";
				} else {
					log.info("about to call getPRojID resource is null: " + (resource == null));
					log.info("path: " + resource.getPath());
					Props.updatePageStatus("Pending", resource);
					projID = Props.getPageProjID(resource);
					reqID = Props.getPageReqID(resource);
					if (itemPath.startsWith("/content/experience-fragments")) {
						itemType = "ExperienceFragment";
					}
				}

				try {
					// This persists the Pending status, and a failure is only logged, so the POST
					// still goes out.
					resourceResolver.commit();
				} catch (PersistenceException e) {
					log.error("Error!", e);
				}

				// we might override the Props values
				String tempVal = args.get("projectID", "");
				// A non-blank projectID or reqID step argument replaces the value read from the
				// item, while a blank one keeps it.
				if (tempVal.length() > 0) {
					projID = tempVal;
				}
				tempVal = args.get("reqID", "");
				if (tempVal.length() > 0) {
					reqID = tempVal;
				}

				String saveZip = args.get("saveZip", "false");

				// calculate this since the zip might get saved in the DAM
				String itemName = itemPath.substring(itemPath.lastIndexOf("/") + 1);
				inDoc.setLocation(itemName + ".zip");

				String assetPath = "";
				if (itemType.equals("ContentFragment")) {
					// A content fragment's ZIP is placed in the fragment's parent folder, while
					// for other items Props decides the folder.
					assetPath = resource.getParent().getPath();
				} else {
					assetPath = Props.getAssetPath(resource);
				}

				HashMap<String, String> headers = new HashMap<String, String>();
				HashMap<String, Object> fields = new HashMap<String, Object>();
				fields.put("itemPath", itemPath);
				fields.put("wfid", wfID);
				fields.put("projid", projID);
				fields.put("reqid", reqID);
				fields.put("itemType", itemType);
				fields.put("itemName", itemName);
				// The check ignores case, so "TRUE" also sends the binary inline.
				if (!sendBinary.equalsIgnoreCase("true")) {
					// save to DAM asset (requires an assetPath with
					// a folder to save the
					// content in)
					// tell them the files location in the body of the
					// POST
					String zipLocation = this.saveZipToDam(inDoc, assetPath, resourceResolver);
					// On a failed commit this holds the text "error saving zip" rather than a
					// path.
					fields.put("zipLocation", zipLocation);
				} else {
					// body of POST to the endpoint is going to
					// contain the binary
					fields.put("zipBinary", inDoc.getContent());
				}
				RESTAPI.callPostFields(fusionURL, headers, fields);
			}
		}

	}

	// Joins the folder and the document location with a single slash, so "/content/dam/f" and
	// "/content/dam/f/" both give "/content/dam/f/home.zip". It creates the asset if absent or
	// reuses it, replaces its original rendition, and returns the path, or an error text if the
	// commit fails.
	String saveZipToDam(ServiceDoc doc, String assetPath, ResourceResolver resolver) {

		String fullPath = assetPath;
		if (!fullPath.endsWith("/")) {
			fullPath = fullPath + "/" + doc.getLocation();
		} else {
			fullPath = fullPath + doc.getLocation();
		}

		AssetManager assetManager = resolver.adaptTo(AssetManager.class);

		Asset asset = null;
		if (!assetManager.assetExists(fullPath)) {
			asset = assetManager.createAsset(fullPath);
		} else {
			asset = assetManager.getAsset(fullPath);
		}
		ByteArrayInputStream bais = new ByteArrayInputStream(doc.getContent());
		HashMap<String, Object> renditionProps = new HashMap<String, Object>();
		renditionProps.put("rendition.mime", doc.getContentType());
		asset.setRendition("original", bais, renditionProps);

		try {
			resolver.commit();
		} catch (PersistenceException e) {
			log.error("Error!", e);
			return "error saving zip";
		}

		return fullPath;
	}

}
