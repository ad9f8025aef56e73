/*
 * Activates a workflow payload and the content it references through one replication agent, and
 * can then record a preview link on the workflow. execute turns the payload into a repository path
 * and builds a list that starts with that path. addOtherPaths and recursePath then append the
 * image, experience fragment and content fragment paths found below it. Every listed path is
 * activated with the same options, whose filter admits only the agent whose id equals the chosen
 * server id. updateWorkflowMetadata runs last and writes the externalized preview URL only when
 * the step's "updateMetadata" argument is true.
 */
package com.syrorio.wfpocutil.core.wf;

import com.adobe.cq.dam.cfm.ContentFragment;
import com.adobe.cq.dam.cfm.ContentFragmentManager;
import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.WorkflowData;
import com.adobe.granite.workflow.exec.WorkflowProcess;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.syrorio.wfpocutil.core.utils.WorkflowUtil;
import com.day.cq.commons.Externalizer;
import com.day.cq.replication.Agent;
import com.day.cq.replication.AgentFilter;
import com.day.cq.replication.ReplicationActionType;
import com.day.cq.replication.ReplicationOptions;
import com.day.cq.replication.Replicator;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.adapter.AdapterManager;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers the class as a workflow process step; the label is the name shown when the step is
 * added to a model.
 */
@Component(service = WorkflowProcess.class, property = {
        "process.label=PublishToPreview",
        "process.description=Description Value"
})
public class PublishToPreview implements WorkflowProcess {

    @Reference
    protected Replicator replicator;

    @Reference
    protected AdapterManager adapterManager;

    // Used only to list the associated content of content fragments found during the scan.
    @Reference
    protected ContentFragmentManager contentFragmentManager;

    private final Logger log = LoggerFactory.getLogger(this.getClass());
    private static final String TYPE_JCR_PATH = "JCR_PATH";
    private static final String TYPE_URL = "URL";
    // Property names that recursePath reads; a node is checked for them in this order, and only
    // the first one present is followed.
    private static final String PATH_IMAGE = "fileReference",
            PATH_XF = "fragmentVariationPath",
            PATH_FRAGMENT = "fragmentPath";

    // Never throws for a failed activation: an empty path skips all work, and any exception after
    // the path is resolved is logged, not rethrown, so the workflow moves on.
    public void execute(WorkItem item, WorkflowSession wfsession, MetaDataMap args) throws WorkflowException {
        WorkflowData workflowData = item.getWorkflowData();
        String path = "";

        log.info("*****  WF Step PublishToPreview *********");

        // get path
        if (workflowData.getPayloadType().equals(TYPE_JCR_PATH)) {
            path = workflowData.getPayload().toString();
            log.info("path: " + path);
        } else if (workflowData.getPayloadType().equals(TYPE_URL)) {
            // get path out of URL:
            // /assets.html/content/dam/we-retail/en/activities/morning-yoga.png?itemid=%2Fcontent%2Fdam%2Fwe-retail%2Fen%2Factivities%2Fmorning-yoga.png&_charset_=utf-8&cidx=2&_dc=1574087913999
            String url = workflowData.getPayload().toString();
            // The encoded path is taken as the text after "?itemid=" up to the first "&" after it,
            // or to the end of the URL.
            String encPath = url.substring(url.indexOf("?itemid=") + "?itemid=".length()).split("&")[0];
            try {
                path = URLDecoder.decode(encPath, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                log.error("Error!", e);
            }
            log.info("url: " + url);
            log.info("path: " + path);
        }

        // The path stays empty when the payload type is neither JCR_PATH nor URL, or when decoding
        // failed.
        if (path.length() > 0) {
            // The resolver belongs to the workflow session, which closes it, so it stays open here.
            try {
                ResourceResolver resourceResolver = wfsession.adaptTo(ResourceResolver.class);
                // get Preview server
                AtomicReference<String> serverId = new AtomicReference<>(WorkflowUtil.getWorkflowProcessArg(args, "previewServerId"));
                // The AtomicReference lets the anonymous filter below read a value that is set
                // after the reference is created. A missing or blank "previewServerId" argument
                // falls back to "preview", so without the argument only an agent with id "preview"
                // receives content.
                serverId.set(StringUtils.isNotBlank(serverId.get()) ? serverId.get() : "preview");

                // build list of paths to publish
                List<String> publishPaths = new ArrayList<>();
                // The payload must be first, because addOtherPaths starts its scan from index 0.
                publishPaths.add(path);

                final Session session = resourceResolver.adaptTo(Session.class);

                // setup options
                ReplicationOptions options = new ReplicationOptions();
                // select which agent to use based on the serverId passed in
                options.setFilter(new AgentFilter() {
                    // The replicator calls this for each agent; only an exact, case-sensitive id
                    // match is included.
                    public boolean isIncluded(final Agent agent) {
                        log.error("Using publish preview server id: {}", serverId.get());
                        return agent.getId().equals(serverId.get());
                    }
                });

                // add in content fragment elements as references
                addOtherPaths(publishPaths, resourceResolver);

                // Activating with this option does not create a version of each path.
                options.setSuppressVersions(true);

                // The list is not deduplicated, so a path referenced twice is activated twice. An
                // exception on one path ends the loop and skips the metadata update.
                for (String itemPath : publishPaths) {
                    log.info("Activating path: {} to Publish {}", itemPath, serverId.get().toUpperCase());
                    replicator.replicate(session, ReplicationActionType.ACTIVATE, itemPath, options);
                    log.info("sent to replicator");
                }

                // Write external preview URL into the workflow to display on the inbox
                updateWorkflowMetadata(resourceResolver, path, item, wfsession, args, serverId.get());
            } catch (Exception e) {
                log.error("Error", e);
            }
        }
    }

    /**
     * Adds the images, experience fragments and content fragments referenced below the
     * payload (the first entry of the list) to the list of paths to publish.
     *
     * @param publishPaths
     * @param resourceResolver
     */
    private void addOtherPaths(List<String> publishPaths, ResourceResolver resourceResolver) {
        try {
            final Session session = resourceResolver.adaptTo(Session.class);
            // getNode throws when the payload is not a node; the exception is logged here, no
            // references are added, and only the payload itself is activated.
            Node parentNode = session.getNode(publishPaths.get(0));
            recursePath(publishPaths, parentNode, resourceResolver);
        } catch (RepositoryException e) {
            log.error("Error!", e);
        }
    }

    // Scans a node and all its descendants depth-first, appending referenced paths to publishPaths
    // in the order they are found. For example, a page holding an image component and then an
    // experience fragment component yields the page, the image, the fragment variation, and
    // anything referenced under that variation.
    private void recursePath(List<String> publishPaths, Node node, ResourceResolver resourceResolver) {
        try {
            if (node.hasProperty(PATH_IMAGE)) {
                String path = node.getProperty(PATH_IMAGE).getString();
                if (StringUtils.isNotBlank(path)) {
                    publishPaths.add(path);
                }
            } else if (node.hasProperty(PATH_XF)) {
                String path = node.getProperty(PATH_XF).getString();
                if (StringUtils.isNotBlank(path)) {
                    publishPaths.add(path);
                    // The experience fragment variation is scanned like the payload, so images and
                    // fragments inside it are published too.
                    Node xfNode = node.getSession().getNode(path);
                    recursePath(publishPaths, xfNode, resourceResolver);
                }
            } else if (node.hasProperty(PATH_FRAGMENT)) {
                String path = node.getProperty(PATH_FRAGMENT).getString();
                log.info("cf path: " + path);
                if (StringUtils.isNotBlank(path)) {
                    publishPaths.add(path);
                    Node cfNode = node.getSession().getNode(path);
                    log.info("cf node: " + cfNode.getPath());
                    // The fragment is looked up through the resolver because only a Resource can
                    // be adapted to ContentFragment.
                    Resource cfRes = resourceResolver.getResource(cfNode.getPath());
                    log.info("cf res is null: " + (cfRes == null));
                    // If the resource is missing or is not a fragment, only the fragment path
                    // itself stays in the list.
                    ContentFragment contentFragment = cfRes != null ? cfRes.adaptTo(ContentFragment.class) : null;
                    // A content fragment is not scanned as a node. Its associated content is added
                    // as a flat list instead; a path that is not a content fragment has none.
                    if (contentFragment != null) {
                        List<Resource> references = contentFragmentManager.resolveAssociatedContentFlat(contentFragment);
                        for (Resource reference : references) {
                            publishPaths.add(reference.getPath());
                        }
                    }
                }
            }

            // recurse
            if (node.hasNodes()) {
                // Children are scanned whichever property matched above, so references nested
                // below a matching node are still found.
                NodeIterator nit = node.getNodes();
                while (nit.hasNext()) {
                    recursePath(publishPaths, nit.nextNode(), resourceResolver);
                }
            }
        } catch (RepositoryException e) {
            // Each call has its own catch, so a failure in one child's subtree is logged and its
            // siblings are still scanned. A failure on this node stops the scan of its remaining
            // children.
            log.error("Error!", e);
        }
    }

    private void updateWorkflowMetadata(ResourceResolver resourceResolver, String payloadPath, WorkItem workItem,
                                        WorkflowSession workflowSession, MetaDataMap metaDataArgs, String serverId) {
        // Boolean.parseBoolean returns true only for "true" in any letter case; a missing argument
        // gives false.
        boolean updateWorkflowMetadata = Boolean.parseBoolean(WorkflowUtil.getWorkflowProcessArg(metaDataArgs, "updateMetadata"));

        if (updateWorkflowMetadata) {

            Externalizer externalizer = resourceResolver.adaptTo(Externalizer.class);
            // Builds an absolute link for the payload on the domain that the externalizer maps to
            // the server id, then appends ".html". For example, the path /content/site/en with id
            // "preview" becomes the preview domain's link for /content/site/en.html.
            String externalizedPayloadPath = externalizer.externalLink(resourceResolver, serverId, payloadPath).concat(".html");
            Map<String, String> wfParameterMap = new HashMap<>();
            wfParameterMap.put("externalPreviewUrl", externalizedPayloadPath);

            log.info("Writing key: {}, value: {} to workflow metadata", "externalPreviewUrl", externalizedPayloadPath);
            // The link is stored under the key "externalPreviewUrl", where the inbox can show it.
            WorkflowUtil.updateWorkflowMap(resourceResolver, workItem, workflowSession, wfParameterMap);

        }
    }
}
