/*
 * Applies a JSON array of content instructions to an AEM repository through a Sling
 * ResourceResolver and returns a JSON array with one result object per instruction.
 * performInstructions reads each instruction's action and type and hands it to a private handler
 * that creates pages, experience fragments, content fragments, fragment models or folders, starts
 * a workflow, copies, deletes, sets properties or polls for a resource. Every handler returns a
 * message string that is "success" or a short error text, and most handlers catch their checked
 * exceptions themselves. Property writing for set, copy, page and XF creation goes through
 * updateProperties, which saves the JCR session after each property. Instructions run in array
 * order, so a later instruction can rely on what an earlier one created, and a wait instruction
 * can block until some other process produces a resource.
 */
package com.syrorio.wfpocutil.core.services.impl;

import com.adobe.cq.dam.cfm.ContentElement;
import com.adobe.cq.dam.cfm.ContentFragment;
import com.adobe.cq.dam.cfm.ContentFragmentException;
import com.adobe.cq.dam.cfm.DataType;
import com.adobe.cq.dam.cfm.FragmentData;
import com.adobe.cq.dam.cfm.FragmentTemplate;
import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkflowData;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.adobe.granite.workflow.model.WorkflowModel;
import com.syrorio.wfpocutil.core.InstructionHelper;
import com.syrorio.wfpocutil.core.services.ContentManipulator;
import com.day.cq.commons.jcr.JcrUtil;
import com.day.cq.wcm.api.Page;
import com.day.cq.wcm.api.PageManager;
import com.day.cq.wcm.api.WCMException;
import com.day.cq.wcm.msm.api.LiveRelationshipManager;
import com.day.cq.wcm.msm.api.RolloutConfig;
import com.day.cq.wcm.msm.api.RolloutConfigManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.jcr.AccessDeniedException;
import javax.jcr.InvalidItemStateException;
import javax.jcr.ItemExistsException;
import javax.jcr.Node;
import javax.jcr.ReferentialIntegrityException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.ValueFormatException;
import javax.jcr.lock.LockException;
import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.resource.PersistenceException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ValueMap;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as an OSGi component under the ContentManipulator service interface, so callers
 * obtain it through that interface rather than this class.
 */
@Component(service=ContentManipulator.class)
public class ContentManipulatorImpl implements ContentManipulator{
    /**
     * Logger named after the runtime class; all handlers write their "Error!" stack traces and
     * progress messages here.
     */
    private final Logger log = LoggerFactory.getLogger(getClass());    

    /**
     * Runs the instructions one after another against the given resolver and builds a result array
     * in the same order, each entry echoing action and type plus the handler's message. Every
     * instruction must carry string values for action and type, because getString throws when a
     * key is missing or holds a non-string, which ends the whole call rather than producing an
     * entry.
     */
    @Override
    public JsonArray performInstructions(JsonArray jaInstructions, ResourceResolver resolver){
        JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();

        // getValuesAs casts every element to JsonObject, so a non-object element in the input
        // array throws ClassCastException.
        for(JsonObject joInstruction : jaInstructions.getValuesAs(JsonObject.class)){
            JsonObjectBuilder job = Json.createObjectBuilder();
            // Default message; it survives when the action matches but the type does not, for
            // example {"action":"copy","type":"cfm"} falls through the copy branch and reports
            // "Unknown instruction type."
            String retMsg = "Unknown instruction type.";
            final String action = joInstruction.getString("action");
            final String type = joInstruction.getString("type");
            job.add("action", action);
            job.add("type", type);
            // Actions are lowercased with Locale.ROOT so "CREATE" or "Create" match, while types
            // are compared later with equalsIgnoreCase.
            switch(action.toLowerCase(Locale.ROOT)){
                case "create":
                    // Each create type has its own handler; "wf" is grouped under create but
                    // starts a workflow rather than creating content directly.
                    if(type.equalsIgnoreCase("page"))
                        retMsg = createPage(joInstruction, resolver);
                    else if(type.equalsIgnoreCase("xf"))
                        retMsg = createXF(joInstruction, resolver);
                    else if(type.equalsIgnoreCase("cf"))
                        retMsg = createCF(joInstruction, resolver);
                    else if(type.equalsIgnoreCase("cfm"))
                        retMsg = createCFM(joInstruction, resolver);
                    else if(type.equalsIgnoreCase("folder"))
                        retMsg = createFolder(joInstruction, resolver);
                    else if(type.equalsIgnoreCase("wf"))
                        retMsg = startWF(joInstruction, resolver);
                    break;
                case "copy":
                    // Copy accepts page, cf, xf and folder; all four share copyResource, which
                    // only uses the type later to decide whether properties go to jcr:content.
                    if(type.equalsIgnoreCase("page") || type.equalsIgnoreCase("cf") 
                        || type.equalsIgnoreCase("xf") || type.equalsIgnoreCase("folder"))
                        retMsg = copyResource(joInstruction, resolver);
                    break;
                case "delete":
                    // Delete accepts the same four types and treats them alike, removing whatever
                    // resource sits at sourcePath.
                    if(type.equalsIgnoreCase("page") || type.equalsIgnoreCase("cf") 
                        || type.equalsIgnoreCase("xf") || type.equalsIgnoreCase("folder"))
                        retMsg = doDelete(joInstruction, resolver);
                    break;
                case "set":
                    // Set does not filter on type here; setProp uses it to choose between the
                    // resource and its jcr:content child.
                    retMsg = setProp(joInstruction, resolver);
                    break;
                case "wait":
                    // Wait blocks this thread for up to maxIntervals × waitTime milliseconds,
                    // which delays every later instruction in the array.
                    retMsg = doWait(joInstruction, resolver);
                    break;
                default:
                    retMsg = "Unknown instruction type.";
                    break;
                
            }
            // The handler's message is the only outcome reported; a caller must check for
            // "success" to know whether the instruction took effect.
            job.add("message", retMsg);
            arrayBuilder.add(job.build());
            
        }
        return arrayBuilder.build();
    }

    /**
     * Polls the repository until a resource, or a property on it, appears, checking once per
     * interval. Both waitTime and sourcePath are required; maxIntervals defaults to 10. With
     * waitTime 500 and maxIntervals 3, the path is checked three times with a 500 ms sleep after
     * each failed check, so the method gives up after about 1500 ms.
     */
    private String doWait(JsonObject joInstruction, ResourceResolver resolver){
        String retMsg = "success";
        if(InstructionHelper.notBlank(joInstruction, "waitTime") && InstructionHelper.notBlank(joInstruction, "sourcePath")){
            // maxIntervals and waitTime must be JSON numbers, because getInt throws
            // ClassCastException on a string such as "500".
            int maxIntervals = joInstruction.containsKey("maxIntervals") ? joInstruction.getInt("maxIntervals") : 10;
            // The value is milliseconds, since it goes straight to Thread.sleep.
            long sleepTime = joInstruction.getInt("waitTime");
            String watchPath = joInstruction.getString("sourcePath");
            boolean isProp = false;
            String propName = "";
            
            // Only the first entry of the properties array matters, and only its propName; a
            // propValue there is ignored, so the wait ends as soon as the property exists with any
            // value.
            if(joInstruction.containsKey("properties")){
                JsonArray jaProperties = joInstruction.getJsonArray("properties");
                if(!jaProperties.isEmpty()){
                    isProp = true;
                    propName = jaProperties.getJsonObject(0).getString("propName");
                }
            }
            // stays the answer unless the resource or property is found
            retMsg = "Timed out waiting for "+watchPath;
            try{
                //check watchpath and prop every interval.
                for(int i=0;i<maxIntervals;i++){
                    log.info("interval: "+i+" of "+maxIntervals);
                    // In property mode a missing resource does not end the loop; it simply counts
                    // as not found for this interval.
                    if(isProp){
                        Resource res = resolver.getResource(watchPath);
                        if(res != null){
                            ValueMap vm = res.adaptTo(ValueMap.class);
                            // containsKey tests only presence of the property name, not its value.
                            if(vm.containsKey(propName)){
                                retMsg = "success";
                                log.info("Property found.");
                                break;
                            }
                        }
                    }//check for watch path instead.
                    else{
                        // Without a property to watch, the existence of the resource itself ends
                        // the wait.
                        if(resolver.getResource(watchPath) != null){
                            retMsg = "success";
                            log.info("Resource found.");
                            break;
                        }
                    }
                    //sleep after each interval
                    Thread.sleep(sleepTime);
                    // The refresh makes changes saved by other sessions visible to this resolver;
                    // without it the next getResource could keep returning the stale state seen at
                    // the first check.
                    resolver.refresh();
                }

            }catch(InterruptedException e){
                log.error("Error!", e);
                retMsg = "Error waiting.";
            }
        }
        else{
            // Reached when waitTime or sourcePath fails the notBlank check; no polling happens.
            retMsg = "Missing wait time or source path.";
        }
        return retMsg;
    }

    /**
     * Writes the properties array onto the resource at sourcePath through updateProperties. A set
     * with a missing or empty properties array writes nothing and still returns "success".
     */
    private String setProp(JsonObject joInstruction, ResourceResolver resolver){
        String retMsg = "success";
        // sourcePath must be present as a string; getString throws on a missing key before the
        // null check below is reached.
        final String sourcePath = joInstruction.getString("sourcePath");
        final String type = joInstruction.getString("type");
        log.info("type: "+type);
        if(sourcePath != null && sourcePath.length() != 0){
            if(joInstruction.containsKey("properties") && !joInstruction.getJsonArray("properties").isEmpty()){
                JsonArray jaProperties = joInstruction.getJsonArray("properties");
                Resource resource = resolver.getResource(sourcePath);
                if(resource != null){
                    try{
                        // Pages and experience fragments keep their properties on the jcr:content
                        // child, so the write goes there; any other type, such as cf or folder,
                        // writes on the resource node itself.
                        if(type.equalsIgnoreCase("page") || type.equalsIgnoreCase("xf"))
                            this.updateProperties(resource.getChild("jcr:content"), jaProperties);
                        else    
                            this.updateProperties(resource, jaProperties);
                    }catch(Exception e){
                        retMsg = "Could resolve source path.";
                        log.error("Error!", e);
                    }
                }else{
                    // The path did not resolve, so no property is written.
                    retMsg = "No resource found at sourcePath to Set.";
                }
            }
        }else{
            //source missing
            retMsg = "Missing sourcePath for Set instruction.";
        }

        return retMsg;
    }

    /**
     * Deletes the resource at sourcePath and commits at once, so the removal is persisted before
     * the next instruction runs.
     */
    private String doDelete(JsonObject joInstruction, ResourceResolver resolver){
        String retMsg = "success";
        final String sourcePath = joInstruction.getString("sourcePath");
        if(sourcePath != null && sourcePath.length() != 0){

            try{
                Resource toDelete = resolver.getResource(sourcePath);
                if(toDelete ==  null){
                    // A missing resource is reported without touching the repository.
                    return "No resource found at sourcePath to Delete.";
                }
                // Deleting a resource removes its whole subtree, so deleting a page also deletes
                // its child pages.
                resolver.delete(toDelete);
                resolver.commit();
            }catch(PersistenceException e){
                log.error("Error!", e);
                retMsg = "Error Deleting "+sourcePath;
            }

        }else{
            //source missing
            retMsg = "Missing sourcePath for Delete instruction.";
        }

        return retMsg;
    }
    /**
     * Starts a workflow on the payload at sourcePath using the model named by templatePath,
     * passing typed metadata from the properties array. A sourcePath is not checked for existence
     * here; the workflow engine receives it as given.
     */
    private String startWF(JsonObject joInstruction, ResourceResolver resolver){
        String retMsg = "success";
        // The WorkflowSession is obtained from the same resolver, so the workflow starts with that
        // resolver's user.
        WorkflowSession wfSession = resolver.adaptTo(WorkflowSession.class);
        Session session = resolver.adaptTo(Session.class);
        if(InstructionHelper.notBlank(joInstruction, "sourcePath") && InstructionHelper.notBlank(joInstruction, "templatePath")){
            String modelPath = joInstruction.getString("templatePath");
            // A bare model name is expanded to the standard model folder, for example "my-model"
            // becomes "/var/workflow/models/my-model"; any value containing a slash is used as
            // given.
            if(!modelPath.contains("/"))
                modelPath = "/var/workflow/models/"+modelPath;
            try{
                WorkflowModel workflowModel = wfSession.getModel(modelPath);
                // The payload is typed as JCR_PATH, so the workflow treats sourcePath as a
                // repository path.
                WorkflowData workflowData = wfSession.newWorkflowData("JCR_PATH", joInstruction.getString("sourcePath"));

                if(InstructionHelper.notBlank(joInstruction, "properties")){
                    MetaDataMap metaDataMap = workflowData.getMetaDataMap();
                    JsonArray jaProps = joInstruction.getJsonArray("properties");

                    // Metadata values keep their JSON type: a string stays a string, 3 becomes a
                    // long, 2.5 becomes a double and true or false becomes a boolean; null, array
                    // and object values are skipped.
                    for(JsonObject joProp : jaProps.getValuesAs(JsonObject.class)){
                        if(InstructionHelper.notBlank(joProp, "propName") && InstructionHelper.notBlank(joProp, "propValue")){
                            JsonValue jsonValue = joProp.get("propValue");
                            if(jsonValue.getValueType() == JsonValue.ValueType.STRING){
                                metaDataMap.put(joProp.getString("propName"), joProp.getString("propValue"));
                            }else if(jsonValue.getValueType() == JsonValue.ValueType.NUMBER){
                                JsonNumber jsonNumber = joProp.getJsonNumber("propValue");
                                if(jsonNumber.isIntegral()){
                                    metaDataMap.put(joProp.getString("propName"), jsonNumber.longValue());
                                }else{
                                    metaDataMap.put(joProp.getString("propName"), jsonNumber.doubleValue());
                                }
                            }else if(jsonValue.getValueType() == JsonValue.ValueType.TRUE || jsonValue.getValueType() == JsonValue.ValueType.FALSE){
                                metaDataMap.put(joProp.getString("propName"), joProp.getBoolean("propValue"));
                            }
                        }
                    }

                }
                // Starting the workflow only queues it; a later wait instruction is how the
                // instruction list can block on its outcome.
                wfSession.startWorkflow(workflowModel, workflowData);

            }catch(WorkflowException e){
                log.error("Error!", e);
                retMsg = "Error starting workflow";
            }
        }else{
            //source missing
            retMsg = "Missing sourcePath and or templatePath";
        }
        return retMsg;
    }

    /**
     * Creates a folder node named name under parentFolder with a single session save. The node
     * type defaults to sling:Folder, and a templatePath value is used as the node type name
     * instead, for example "sling:OrderedFolder".
     */
    private String createFolder(JsonObject joInstruction, ResourceResolver resolver){
        String retMsg = "success";
        if(InstructionHelper.notBlank(joInstruction, "parentFolder") && InstructionHelper.notBlank(joInstruction, "name")){
            // parentFolder goes through InstructionHelper.pathCheck before the paths below are
            // built from it.
            final String parentFolder = InstructionHelper.pathCheck(joInstruction.getString("parentFolder"));
            final String folderName = joInstruction.getString("name");
            String folderType = "sling:Folder";
            if(InstructionHelper.notBlank(joInstruction, "templatePath")){
                folderType = joInstruction.getString("templatePath");
            }
            Session session = resolver.adaptTo(Session.class);
            try{
                // Checking the full child path first turns an existing folder into a "Folder
                // already exists." message instead of a repository error.
                if(!session.nodeExists(parentFolder+"/"+folderName)){
                    // A parent path that does not exist makes getNode throw, which is reported as
                    // "Error creating folder node."
                    Node node = session.getNode(parentFolder);
                    Node folderNode = node.addNode(folderName, folderType);
                    if(InstructionHelper.notBlank(joInstruction, "title")){
                        folderNode.setProperty("jcr:title", joInstruction.getString("title"));
                    }
                    // One save persists the new node and its jcr:title together, so a failure
                    // leaves neither behind.
                    session.save();
                }else{
                    retMsg = "Folder already exists."; 
                }
            }catch(RepositoryException e){
                retMsg = "Error creating folder node.";
                log.error("Error!", e);
            }
        }else{
            retMsg = "Missing ParentFolder or Name of folder to be created.";
        }
        return retMsg;
    }

    /**
     * Creates an experience fragment as three layers: a root page from the fixed XF template, a
     * "master" child from templatePath with the instruction's properties, and optional variants
     * that are either ordinary pages or live copies of master. All page creations auto-save, so
     * pages made before a failure stay in the repository.
     */
    private String createXF(JsonObject joInstruction, ResourceResolver resolver){
        // checkCreateElements returns "success" when the instruction is usable and an error
        // message otherwise, which becomes the result unchanged.
        String retMsg = InstructionHelper.checkCreateElements(joInstruction);
        if(retMsg.equals("success")){
            String pageName = InstructionHelper.getName(joInstruction);   
            
            try{
                String pageTitle = InstructionHelper.getTitle(joInstruction);   
                // Unlike createPage, parentFolder is passed to PageManager without pathCheck.
                String parentPath = joInstruction.getString("parentFolder");
                // The XF root uses the built-in experience fragment template, while templatePath
                // only applies to the master and the live copy variants.
                Page xfPage = genPageCreation(pageTitle, parentPath, pageName, 
                            "/libs/cq/experience-fragments/components/experiencefragment/template", resolver);
                Page masterPage = genPageCreation(pageTitle, xfPage.getPath(), "master", 
                            joInstruction.getString("templatePath"), resolver);
                // The properties array applies to the master page's jcr:content, not to the XF
                // root.
                addPageProps(masterPage, joInstruction, resolver);
                if(joInstruction.containsKey("variants") && !joInstruction.getJsonArray("variants").isEmpty()){
                    PageManager pageManager = resolver.adaptTo(PageManager.class);
                    JsonArray jaProperties = joInstruction.getJsonArray("variants");
                    for(JsonObject joVar :  jaProperties.getValuesAs(JsonObject.class)){
                        //set variant name to name provided or convert title to name
                        final String varName = StringUtils.isNotBlank(joVar.getString("variantName", "")) ? joVar.getString("variantName") : InstructionHelper.titleToName(joVar.getString("variantTitle"));
                        //use provided title or use the page title for the variant
                        final String varTitle = StringUtils.isNotBlank(joVar.getString("variantTitle", "")) ? joVar.getString("variantTitle") : pageTitle;
                        //check for live copy creation
                        if(joVar.containsKey("isLiveCopy") && joVar.getBoolean("isLiveCopy")){
                            // Live copy variants are created from the instruction's templatePath,
                            // not from variantTemplate, so they start with the same template as
                            // master.
                            Page varPage = pageManager.create(xfPage.getPath(), varName, joInstruction.getString("templatePath"), varTitle, true);

                            //we need to set up the configs for each liveCopy creation.
                            RolloutConfig[] configs = getConfigs(joVar, resolver);
                            LiveRelationshipManager relationshipManager = resolver.adaptTo(LiveRelationshipManager.class);
                            // master is the source and the new variant the target; the
                            // relationship is set up deep and with auto-save.
                            relationshipManager.establishRelationship(masterPage, varPage, true, true, configs);
                        }else{//standard variant creation
                            // Ordinary variants use variantTemplate from the variant entry and
                            // have no link to master.
                            pageManager.create(xfPage.getPath(), varName, joVar.getString("variantTemplate"), varTitle, true);
                        }
                    }
                }
                //commit all changes at the end.
                resolver.commit();
            }catch(WCMException e){
                // Page creation failures from PageManager or the live relationship manager end up
                // here.
                log.error("Error!", e);
                retMsg = "Error creating XF pages.";
            }catch(PersistenceException e){
                log.error("Error!", e);
                retMsg = "Error committing XF page changes";
            }catch(RepositoryException | NumberFormatException e){
                log.error("Error!", e);
                retMsg = "Error creating page properties";
            }
        }
        return retMsg;
    }

    /**
     * Turns the rolloutConfigs string array of a variant into RolloutConfig objects. A bare name
     * is expanded under the default config folder, for example "default" becomes
     * "/libs/msm/wcm/rolloutconfigs/default"; a name that does not resolve or throws is left out,
     * so the result can be shorter than the input or empty.
     */
    private RolloutConfig[] getConfigs(JsonObject joVar, ResourceResolver resolver){
        final String defaultConfigPath = "/libs/msm/wcm/rolloutconfigs/";
        ArrayList<RolloutConfig> alConfigs = new ArrayList<RolloutConfig>();
        final RolloutConfigManager configManager = resolver.adaptTo(RolloutConfigManager.class);
        JsonArray ja = joVar.containsKey("rolloutConfigs") ? joVar.getJsonArray("rolloutConfigs") : null;
        if(ja != null && !ja.isEmpty()){
            for(int i=0; i<ja.size();i++){
                // Each entry must be a JSON string; getString throws on any other element type.
                String rollout = ja.getString(i);
                if(!rollout.contains("/")){
                    rollout = defaultConfigPath+rollout;
                }
                try{
                    RolloutConfig config = configManager.getRolloutConfig(rollout);
                    if(config != null)
                        alConfigs.add(config);

                }catch(WCMException e){
                    log.error("Error!", e);
                }
            }
        }
        // An absent or empty rolloutConfigs array yields an empty array rather than null.
        return alConfigs.toArray(new RolloutConfig[alConfigs.size()]);       
    }

    /**
     * Creates one page under parentFolder from templatePath, then writes the properties array on
     * its jcr:content. An existing page at the target path is reported and left untouched.
     */
    private String createPage(JsonObject joInstruction, ResourceResolver resolver){
        String retMsg = InstructionHelper.checkCreateElements(joInstruction);
        if(retMsg.equals("success")){
            String pageName = InstructionHelper.getName(joInstruction);
            
            try{
                String pageTitle = InstructionHelper.getTitle(joInstruction);   
                String parentPath = InstructionHelper.pathCheck(joInstruction.getString("parentFolder"));
                // The existence check uses the same name that genPageCreation receives, so "Page
                // already exists." reflects exactly the path that would be created.
                if(resolver.getResource(parentPath+"/"+pageName) == null){
                    Page page = genPageCreation(pageTitle, parentPath, pageName, 
                            joInstruction.getString("templatePath"), resolver);
                    // The page is already saved at this point, so a property failure leaves the
                    // page in place with some properties possibly written.
                    addPageProps(page, joInstruction, resolver);
                }else
                    retMsg = "Page already exists.";
            }catch(WCMException e){
                log.error("Error!", e);
                retMsg = "Error creating XF pages.";
            }catch(PersistenceException e){
                log.error("Error!", e);
                retMsg = "Error committing XF page changes";
            }catch(RepositoryException | NumberFormatException e){
                log.error("Error!", e);
                retMsg = "Error creating page properties";
            }
        }
        return retMsg;
    }

    /**
     * Shared by page and XF creation; autoSave true makes PageManager persist each page as soon as
     * it is created, so later steps can resolve it.
     */
    private Page genPageCreation(String pageTitle, String parentPath, String pageName, String template, ResourceResolver resolver) throws WCMException{

        PageManager pageManager = resolver.adaptTo(PageManager.class);

        return pageManager.create(parentPath, pageName, template, pageTitle, true);
    }

    //apply the json properties to the resource's node
    private void updateProperties(final Resource resource, final JsonArray jaProperties) throws PersistenceException, RepositoryException{
        ResourceResolver resolver = resource.getResourceResolver();
        Session session = resolver.adaptTo(Session.class);
        Node nodeSource = resource.adaptTo(javax.jcr.Node.class);
        log.info("updating properties");
        for(JsonObject joProp : jaProperties.getValuesAs(JsonObject.class)){
            // Entries failing the notBlank check on propName or propValue are skipped without a
            // message.
            if(InstructionHelper.notBlank(joProp, "propName") && InstructionHelper.notBlank(joProp, "propValue")){
                Node nodeContent = nodeSource; //node to use for property addition
                String propName = joProp.getString("propName");
                String propType = "unknown";   //unknown, date, long, double, boolean
                JsonValue jsonValue = joProp.get("propValue");

                //Node destinations, check for any missing if propname contains path in it.
                if(propName.contains("/")){
                    Node tempNode = nodeContent;
                    // Every segment but the last is a node name; "a/b/title" walks or creates "a"
                    // and then "a/b" and leaves "title" as the property name.
                    final String[] props = propName.split("/");
                    for(int i=0;i<props.length-1;i++){
                        if(tempNode.hasNode(props[i])){
                            tempNode = tempNode.getNode(props[i]);
                        }else{
                            // Missing intermediate nodes are added with addNode and no explicit
                            // type, so the parent's node type definition picks their type.
                            tempNode = tempNode.addNode(props[i]);
                        }
                    }
                    nodeContent = tempNode;
                    // Saving here persists newly added intermediate nodes before the property is
                    // written onto them.
                    session.save();
                    propName = props[props.length-1];    //update propName for proper destination
                }

                //check for forced proptype coercion one of: boolean, long, double, date
                if(propName.contains("{")){
                    // The hint is read between the first "{" and the first "}"; a "{" with no "}"
                    // after it makes substring throw StringIndexOutOfBoundsException.
                    int pos0 = propName.indexOf("{");
                    int pos1 = propName.indexOf("}");
                    propType = propName.substring(pos0+1, pos1).trim();
                    // Whitespace around the name and the hint is trimmed, so "count {long}" writes
                    // property "count" as long.
                    propName = propName.substring(0,pos0).trim();
                    log.info("propType: "+propType + "  and propName: "+propName);
                }

                //without coercion the property takes the json value's type
                if(propType.equals("unknown")){
                    log.info("propType unknown");
                    // Strings are written as text even when they look like numbers or dates; a
                    // hint is the only way to coerce them.
                    if(jsonValue.getValueType() == JsonValue.ValueType.STRING){
                        log.info("nodeContent: "+nodeContent.getPath());
                        log.info("propName: "+propName);
                        log.info("propVal: "+joProp.getString("propValue"));
                        
                        nodeContent.setProperty(propName, joProp.getString("propValue"));
                    }else if(jsonValue.getValueType() == JsonValue.ValueType.NUMBER){
                        // Integral numbers become longs and others doubles, for example 7 becomes
                        // long 7 and 7.5 becomes double 7.5.
                        if(joProp.getJsonNumber("propValue").isIntegral()){
                            nodeContent.setProperty(propName, joProp.getJsonNumber("propValue").longValue());
                        }else{
                            nodeContent.setProperty(propName, joProp.getJsonNumber("propValue").doubleValue());
                        }
                    }else if(jsonValue.getValueType() == JsonValue.ValueType.TRUE || jsonValue.getValueType() == JsonValue.ValueType.FALSE){
                        nodeContent.setProperty(propName, joProp.getBoolean("propValue"));
                    }
                    session.save();
                }else{//prop value coercion
                    // Hints are matched case-insensitively; an unknown hint such as "{int}"
                    // matches no branch and writes nothing.
                    if(propType.equalsIgnoreCase("boolean")){
                        if(jsonValue.getValueType() == JsonValue.ValueType.STRING){
                            // Boolean.valueOf yields true only for "true" in any case; "yes" or
                            // "1" become false.
                            nodeContent.setProperty(propName, Boolean.valueOf(joProp.getString("propValue")).booleanValue());
                        }else{
                            // A non-string, non-boolean value such as a number makes getBoolean
                            // throw ClassCastException.
                            nodeContent.setProperty(propName, joProp.getBoolean("propValue"));
                        }
                    }else if(propType.equalsIgnoreCase("long")){
                        if(jsonValue.getValueType() == JsonValue.ValueType.STRING){
                            // A string that is not a whole number, such as "12.5", throws
                            // NumberFormatException. The exception leaves this method, the rest
                            // of the properties array is not processed and the instruction
                            // reports an error.
                            nodeContent.setProperty(propName, Long.valueOf(joProp.getString("propValue")).longValue());
                        }else{
                            // longValue drops the fraction, so 12.9 with a {long} hint is stored
                            // as 12.
                            nodeContent.setProperty(propName, joProp.getJsonNumber("propValue").longValue());
                        }
                    }else if(propType.equalsIgnoreCase("double")){
                        if(jsonValue.getValueType() == JsonValue.ValueType.STRING){
                            // Double.valueOf throws NumberFormatException for text such as "abc",
                            // which stops the remaining entries.
                            nodeContent.setProperty(propName, Double.valueOf(joProp.getString("propValue")).doubleValue());
                        }else{
                            nodeContent.setProperty(propName, joProp.getJsonNumber("propValue").doubleValue());
                        }
                    }else if(propType.equalsIgnoreCase("date")){
                        // A date string that fails to parse throws ValueFormatException, so the
                        // property is not written and the instruction reports an error.
                        Calendar cal = Calendar.getInstance();
                        // Date strings need the full pattern with milliseconds and an offset, such
                        // as "Z" or "-08:00"; a value without milliseconds does not parse.
                        if(jsonValue.getValueType() == JsonValue.ValueType.STRING){
                            String dateString = joProp.getString("propValue");
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");   // e.g. 2017-02-09T17:50:00.000-08:00
                            try{
                                cal.setTime(sdf.parse(dateString));
                            }catch(ParseException e){
                                log.error("Error!", e);
                                // The ParseException is rethrown as ValueFormatException, a
                                // RepositoryException, so the callers' repository error handling
                                // reports it.
                                throw new ValueFormatException("Unparseable date: "+dateString, e);
                            }
                        }else{
                            //numeric values are epoch milliseconds
                            Long dateLong = joProp.getJsonNumber("propValue").longValue();
                            // A numeric date value is taken as epoch milliseconds, so 0 becomes
                            // the instant 1970-01-01T00:00:00Z.
                            cal.setTime(new Date(dateLong));
                        }
                        nodeContent.setProperty(propName, cal);
                    }
                    // Coerced properties are saved one at a time like the uncoerced ones.
                    session.save();
                }
            }
        }
    }

    /**
     * Writes the instruction's properties array onto the page's content resource, the jcr:content
     * node where page properties live; an absent or empty array writes nothing.
     */
    private void addPageProps(final Page page, final JsonObject joInstruction, ResourceResolver resolver) throws PersistenceException, RepositoryException{
        if(joInstruction.containsKey("properties") && !joInstruction.getJsonArray("properties").isEmpty()){
            JsonArray jaProperties = joInstruction.getJsonArray("properties");
            Resource resContent = page.getContentResource();
            this.updateProperties(resContent, jaProperties);
        }
    }

    //CFM creation
    private String createCFM(JsonObject joInstruction, ResourceResolver resolver){
        // Builds a content fragment model by copying the built-in fragment model type under
        // parentFolder, setting its title and status, adding metadata and scaffolding links, and
        // then appending one dialog field node per supported cfmFields entry. Saves happen in
        // three stages, so a failure late in the process leaves the copied model behind.
        String retMsg = "success";
        
        final String VALUETYPE = "valueType";
        final String RESOURCETYPE = "sling:resourceType";
        final String LISTORDER = "listOrder";
        final String RENDER = "renderReadOnly";
        final String SHOW = "showEmptyInReadOnly";
        
        // The copy source is the fixed model-type template; the instruction's templatePath is not
        // used by this handler.
        final String CFMTEMPLATEPATH = "/libs/settings/dam/cfm/model-types/fragment";
        if(InstructionHelper.notBlank(joInstruction, "parentFolder")){
            // Either name or title is enough, since getName and getTitle are used for both the
            // node name and the jcr:title.
            if(InstructionHelper.notBlank(joInstruction, "name") || InstructionHelper.notBlank(joInstruction, "title")){
                final String cfmName = InstructionHelper.getName(joInstruction);
                final String cfmTitle = InstructionHelper.getTitle(joInstruction);
                Session session = resolver.adaptTo(Session.class);
                try{
                    // parentFolder is used as given, without pathCheck; a path that does not exist
                    // leads to the "No node found" message below.
                    Node nodeParent = session.nodeExists(joInstruction.getString("parentFolder")) ? session.getNode(joInstruction.getString("parentFolder")) : null;
                    Node nodeTemplate = session.nodeExists(CFMTEMPLATEPATH) ? session.getNode(CFMTEMPLATEPATH) : null;
                    if(nodeParent != null && nodeTemplate != null){
                        //create/copy CFM
                        Node nodeCFM = JcrUtil.copy(nodeTemplate, nodeParent, cfmName);

                        // Saving right after the copy makes the copied subtree persistent before
                        // the content node is edited.
                        session.save();

                        //get content node for properties
                        Node nodeContent = nodeCFM.getNode("jcr:content");
                        if(nodeContent != null){
                            // status is set to "enabled" on every model created here.
                            nodeContent.setProperty("jcr:title", cfmTitle);
                            nodeContent.setProperty("status", "enabled");

                            //add metadata node
                            nodeContent.addNode("metadata");

                            //update parent node for scaffolding.
                            nodeCFM.setProperty("cq:scaffolding", nodeContent.getPath()+"/model");
                            nodeCFM.setProperty("cq:templateType", CFMTEMPLATEPATH);

                            session.save();

                            //add cf model properties and save.
                            Node itemsNode = nodeContent.getNode("model/cq:dialog/content/items");
                            if(itemsNode != null){
                                if(InstructionHelper.notBlank(joInstruction, "cfmFields")){
                                    // The current time in milliseconds is used as a prefix for
                                    // field node names; appending the array index keeps names
                                    // unique within one call, for example a stamp of 5000 and
                                    // index 2 give "50002".
                                    long dtstamp = new Date().getTime();
                                    JsonArray jaFields = joInstruction.getJsonArray("cfmFields");
                                    for(int i=0;i<jaFields.size();i++){
                                        JsonObject joField = jaFields.getJsonObject(i);
                                        //fill in the field node by metaType
                                        if(InstructionHelper.notBlank(joField, "name") && InstructionHelper.notBlank(joField, "metaType")){
                                            final String metaType = joField.getString("metaType");
                                            // Pipe delimiters on both sides force a whole-word
                                            // match, so "text" does not match inside "text-single"
                                            // and is skipped as unsupported.
                                            final String metaTest = "|text-single|text-multi|number|enumeration|boolean|date|tags|tab-placeholder|json|reference|fragment-reference|";
                                            if(metaTest.contains("|"+metaType+"|")){
                                                Node fieldNode = itemsNode.addNode(dtstamp+""+i);
                                                String name = joField.getString("name");
                                                // The label falls back to the field's name when
                                                // fieldLabel is blank.
                                                String fieldLabel = InstructionHelper.notBlank(joField, "fieldLabel") ? joField.getString("fieldLabel") : name;

                                                fieldNode.setProperty("name", name);
                                                fieldNode.setProperty("metaType", metaType);
                                                // listOrder comes from the array index plus one,
                                                // stored as a string; skipped entries leave gaps, so
                                                // valid entries at indexes 0 and 2 get "1" and "3".
                                                fieldNode.setProperty(LISTORDER, Integer.toString(i+1));
                                                // These flags are written as the strings "false" and
                                                // "true", not as booleans.
                                                fieldNode.setProperty(RENDER, "false");
                                                fieldNode.setProperty(SHOW, "true");
                                                if(InstructionHelper.notBlank(joField, "fieldDescription")){
                                                    fieldNode.setProperty("fieldDescription", joField.getString("fieldDescription"));
                                                }
                                                // isMultifield must be a JSON boolean when present;
                                                // any other type makes getBoolean throw
                                                // ClassCastException.
                                                boolean isMulti = joField.containsKey("isMultifield") && joField.getBoolean("isMultifield");

                                                switch(metaType){
                                                    case "text-single":
                                                        // maxLength is read as a string and defaults to
                                                        // "255"; it is copied to the inner field node in the
                                                        // multi-value case.
                                                        String maxLen = InstructionHelper.notBlank(joField, "maxLength") ? joField.getString("maxLength") : "255";
                                                        fieldNode.setProperty("fieldLabel", fieldLabel);
                                                        fieldNode.setProperty("maxLength", maxLen);
                                                        // A multi-value text field becomes a multifield
                                                        // wrapper with the real textfield in a "field"
                                                        // child, and emptyText and value go on both nodes.
                                                        if(isMulti){
                                                            fieldNode.setProperty(VALUETYPE, "string[]");
                                                            fieldNode.setProperty(RESOURCETYPE, "granite/ui/components/coral/foundation/form/multifield");
                                                            Node subNode = fieldNode.addNode("field");
                                                            subNode.setProperty("name", name);
                                                            subNode.setProperty(RESOURCETYPE, "granite/ui/components/coral/foundation/form/textfield");
                                                            subNode.setProperty("maxLength", maxLen);
                                                            subNode.setProperty(RENDER, "false");
                                                            if(InstructionHelper.notBlank(joField, "emptyText")){
                                                                fieldNode.setProperty("emptyText", joField.getString("emptyText"));
                                                                subNode.setProperty("emptyText", joField.getString("emptyText"));
                                                            }
                                                            if(InstructionHelper.notBlank(joField, "value")){
                                                                fieldNode.setProperty("value", joField.getString("value"));
                                                                subNode.setProperty("value", joField.getString("value"));
                                                            }
                                                        }else{
                                                            fieldNode.setProperty(VALUETYPE, "string");
                                                            fieldNode.setProperty(RESOURCETYPE, "granite/ui/components/coral/foundation/form/textfield");
                                                            if(InstructionHelper.notBlank(joField, "emptyText")){
                                                                fieldNode.setProperty("emptyText", joField.getString("emptyText"));
                                                            }
                                                            if(InstructionHelper.notBlank(joField, "value")){
                                                                fieldNode.setProperty("value", joField.getString("value"));
                                                            }         
                                                        }
                                                        break;
                                                    case "text-multi":
                                                        // Multi-line text uses cfm-element for its label
                                                        // where most other types use fieldLabel.
                                                        fieldNode.setProperty("cfm-element", fieldLabel);
                                                        // The editor's default format is text/html unless
                                                        // default-mime-type is given.
                                                        String mimeType = InstructionHelper.notBlank(joField, "default-mime-type") ? joField.getString("default-mime-type") : "text/html";
                                                        fieldNode.setProperty("default-mime-type", mimeType);
                                                        if(isMulti){
                                                            // The multi-value variant wraps the multi-line
                                                            // editor in a cfmmultifield with a "field" child.
                                                            fieldNode.setProperty(VALUETYPE, "string/multiline[]");
                                                            fieldNode.setProperty(RESOURCETYPE, "dam/cfm/admin/components/authoring/contenteditor/cfmmultifield");
                                                            Node subNode = fieldNode.addNode("field");
                                                            subNode.setProperty("name", name);
                                                            subNode.setProperty(RESOURCETYPE, "dam/cfm/admin/components/authoring/contenteditor/multieditor");
                                                            subNode.setProperty(RENDER, "false");    
                                                        }else{
                                                            fieldNode.setProperty(VALUETYPE, "string/multiline");
                                                            fieldNode.setProperty(RESOURCETYPE, "dam/cfm/admin/components/authoring/contenteditor/multieditor");
                                                        }
                                                        break;
                                                    case "number":
                                                        fieldNode.setProperty("fieldLabel", fieldLabel);
                                                        // Number fields step by 1 and are hinted as long, so
                                                        // the model only describes integer values.
                                                        fieldNode.setProperty("step", "1");
                                                        fieldNode.setProperty("typeHint", "long");
                                                        if(isMulti){
                                                            fieldNode.setProperty(VALUETYPE, "long[]");
                                                            fieldNode.setProperty(RESOURCETYPE, "granite/ui/components/coral/foundation/form/multifield");
                                                            Node subNode = fieldNode.addNode("field");
                                                            subNode.setProperty("name", name);
                                                            subNode.setProperty(RESOURCETYPE, "granite/ui/components/coral/foundation/form/numberfield");
                                                            subNode.setProperty(RENDER, "false");
                                                            fieldNode.setProperty("typeHint", "long");
                                                        }else{
                                                            fieldNode.setProperty(VALUETYPE, "long");
                                                            fieldNode.setProperty(RESOURCETYPE, "granite/ui/components/coral/foundation/form/numberfield");
                                                        }
                                                        break;
                                                    case "enumeration":
                                                        fieldNode.setProperty("fieldLabel", fieldLabel);
                                                        // emptyOption is a real boolean here, unlike the
                                                        // string flags used elsewhere.
                                                        fieldNode.setProperty("emptyOption", true);
                                                        fieldNode.setProperty(VALUETYPE, "string");
                                                        fieldNode.setProperty(RESOURCETYPE, "granite/ui/components/coral/foundation/form/select");
                                                        Node datasourceNode = fieldNode.addNode("datasource");
                                                        datasourceNode.setProperty(RESOURCETYPE, "dam/cfm/admin/components/datasources/optionrendererenumeration");
                                                        datasourceNode.setProperty("variant", "default");
                                                        // The options container is created even when no
                                                        // options are given, leaving an empty list.
                                                        Node optionsNode = fieldNode.addNode("optionsmultifield");
                                                        if(InstructionHelper.notBlank(joField, "optionsmultifield")){
                                                            JsonArray jaItems = joField.getJsonArray("optionsmultifield");
                                                            for(int j=0;j<jaItems.size();j++){
                                                                // Options are named item0, item1 and so on; each
                                                                // entry needs string fieldLabel and fieldValue keys
                                                                // or getString throws.
                                                                Node optNode = optionsNode.addNode("item"+j);
                                                                optNode.setProperty("fieldLabel", jaItems.getJsonObject(j).getString("fieldLabel"));
                                                                optNode.setProperty("fieldValue", jaItems.getJsonObject(j).getString("fieldValue"));
                                                            }
                                                        }
                                                        break;
                                                    case "tags":
                                                        fieldNode.setProperty("fieldLabel", fieldLabel);
                                                        // Tag fields allow new tags and multiple selections;
                                                        // all four flags are written as strings.
                                                        fieldNode.setProperty("autocreateTag", "true");
                                                        fieldNode.setProperty("cq:showOnCreate", "true");
                                                        fieldNode.setProperty("forceSelection", "false");
                                                        fieldNode.setProperty("multiple", "true");
                                                        // The tag picker root defaults to "/content" when
                                                        // rootPath is blank.
                                                        String rootPath = InstructionHelper.notBlank(joField, "rootPath") ? joField.getString("rootPath") : "/content";
                                                        fieldNode.setProperty("rootPath", rootPath);
                                                        fieldNode.setProperty(RESOURCETYPE, "cq/gui/components/coral/common/form/tagfield");
                                                        fieldNode.setProperty(VALUETYPE, "string/tags[]");
                                                        break;
                                                    case "tab-placeholder":
                                                        fieldNode.setProperty("fieldLabel", fieldLabel);
                                                        // A tab placeholder only carries a label; it groups
                                                        // the fields after it into a tab and holds no value.
                                                        fieldNode.setProperty(RESOURCETYPE, "dam/cfm/models/editor/components/tabplaceholder");
                                                        fieldNode.setProperty(VALUETYPE, "string/tab");
                                                        break;
                                                    case "json":
                                                        // Like text-multi, the JSON editor takes its label
                                                        // from cfm-element.
                                                        fieldNode.setProperty("cfm-element",fieldLabel);
                                                        fieldNode.setProperty(RESOURCETYPE, "dam/cfm/admin/components/authoring/contenteditor/jsoneditor");
                                                        fieldNode.setProperty(VALUETYPE, "string/json");
                                                        break;
                                                    case "boolean":
                                                        // Checkbox fields use the text property for their
                                                        // label instead of fieldLabel.
                                                        fieldNode.setProperty("text", fieldLabel);
                                                        fieldNode.setProperty(RESOURCETYPE, "granite/ui/components/coral/foundation/form/checkbox");
                                                        fieldNode.setProperty(VALUETYPE, "boolean");
                                                        break;
                                                    // Content references browse by hierarchy starting at
                                                    // rootPath, which defaults to "/content".
                                                    case "reference":
                                                        fieldNode.setProperty("fieldLabel", fieldLabel);
                                                        fieldNode.setProperty(RESOURCETYPE, "dam/cfm/models/editor/components/contentreference");
                                                        fieldNode.setProperty(VALUETYPE, "string/reference");
                                                        fieldNode.setProperty("filter", "hierarchy");
                                                        fieldNode.setProperty("nameSuffix", "contentReference");
                                                        fieldNode.setProperty("showThumbnail", "false");
                                                        String rp = InstructionHelper.notBlank(joField, "rootPath") ? joField.getString("rootPath") : "/content";
                                                        fieldNode.setProperty("rootPath", rp);
                                                        break;
                                                    // Fragment references mirror content references but
                                                    // pick content fragments and store
                                                    // string/content-fragment values.
                                                    case "fragment-reference":
                                                        fieldNode.setProperty("fieldLabel", fieldLabel);
                                                        fieldNode.setProperty(RESOURCETYPE, "dam/cfm/models/editor/components/fragmentreference");
                                                        fieldNode.setProperty(VALUETYPE, "string/content-fragment");
                                                        fieldNode.setProperty("filter", "hierarchy");
                                                        fieldNode.setProperty("nameSuffix", "contentReference");
                                                        fieldNode.setProperty("showThumbnail", "false");
                                                        String rpfrag = InstructionHelper.notBlank(joField, "rootPath") ? joField.getString("rootPath") : "/content";
                                                        fieldNode.setProperty("rootPath", rpfrag);
                                                        break;
                                                    // Date fields store date and time; emptyText
                                                    // defaults to a placeholder showing the expected
                                                    // format.
                                                    case "date":
                                                        fieldNode.setProperty("fieldLabel", fieldLabel);
                                                        fieldNode.setProperty(RESOURCETYPE, "dam/cfm/models/editor/components/datatypes/datepicker");
                                                        fieldNode.setProperty(VALUETYPE, "calendar/datetime");
                                                        fieldNode.setProperty("valueFormat", "YYYY-MM-DD[T]HH:mm:ss.000Z");  //2017-02-09T17:50:00.000-08:00
                                                        fieldNode.setProperty("type", "datetime");
                                                        fieldNode.setProperty("displayedFormat", "YYYY-MM-DD HH:mm");
                                                        String emptyText = InstructionHelper.notBlank(joField, "emptyText") ? joField.getString("emptyText") : "YYYY-MM-DD HH:mm:ss";
                                                        fieldNode.setProperty("emptyText", emptyText);
                                                        break;
                                                }
                                            }else{
                                                // An unsupported metaType is logged and skipped; it
                                                // consumes an index, which shows up as a gap in
                                                // listOrder.
                                                log.info("Skipping unsupported metaType: "+metaType);
                                            }
                                        }
                                    }
                                    // One save covers all field nodes, so a failure on any field
                                    // loses every field of this call while the copied model stays
                                    // saved.
                                    session.save();
                                }
                            }

                        }else{
                            retMsg = "Unable to set content node for CFM";
                            log.info(retMsg);
                        }
                    }else{
                        retMsg = "No node found for Parent Folder or CFM template path.";
                    }
                }catch(RepositoryException e){
                    log.error("Error!", e);
                    retMsg = "Failed copying CFM template";
                }
            }else{
                // The same message covers a missing parentFolder and a missing name-or-title, so
                // the two cases are not told apart.
                retMsg = "Missing required property for CFM create.";
            }
        }else{
            retMsg = "Missing required property for CFM create.";
        }
        log.info("create cfm retmsg: "+retMsg);
        return retMsg;
    }


    /**
     * Creates a content fragment from a model at templatePath under parentFolder through the
     * content fragment API, then sets metadata and element values and commits once at the end. A
     * fragment name that already exists under the parent is reported and nothing is written.
     */
    private String createCF(JsonObject joInstruction, ResourceResolver resolver){
        String retMsg = InstructionHelper.checkCreateElements(joInstruction);
        if(retMsg.equals("success")){
            String templatePath = InstructionHelper.pathCheck(joInstruction.getString("templatePath"));
            // The fragment template is the model's jcr:content node, so a model path such as
            // "/models/article" becomes "/models/article/jcr:content"; a path already ending in
            // jcr:content is left as is.
            if(!templatePath.endsWith("jcr:content"))
                templatePath += "/jcr:content";
            Resource cfTemplate = resolver.getResource(templatePath);
            if(cfTemplate != null){
                // parentFolder is resolved as given, without pathCheck.
                Resource resParentFolder = resolver.getResource(joInstruction.getString("parentFolder"));
                if(resParentFolder != null){
                    
                    try{
                        String cfName = InstructionHelper.getName(joInstruction);   
                        String cfTitle = InstructionHelper.getTitle(joInstruction);   
                    
                        Resource resTest = resParentFolder.getChild(cfName);
                        if(resTest == null){
                            FragmentTemplate fragTemplate = cfTemplate.adaptTo(FragmentTemplate.class);
                            // createFragment uses the model's element definitions, which the
                            // element lookups below depend on.
                            ContentFragment cf = fragTemplate.createFragment(resParentFolder, cfName, cfTitle);
                            //fill in properties
                            if(joInstruction.containsKey("properties") && !joInstruction.getJsonArray("properties").isEmpty()){
                                JsonArray jaProperties = joInstruction.getJsonArray("properties");
                                for(JsonObject joProp : jaProperties.getValuesAs(JsonObject.class)){
                                    // Metadata values are stored as text; propName and propValue
                                    // must both be JSON strings or getString throws.
                                    cf.setMetaData(joProp.getString("propName"), joProp.getString("propValue"));
                                }
                            }
                            if(InstructionHelper.notBlank(joInstruction, "cfElements")){
                                JsonArray jaProperties = joInstruction.getJsonArray("cfElements");
                                for(JsonObject joEl : jaProperties.getValuesAs(JsonObject.class)){
                                    //element entries: elementName, elementValue (could be array), elementContentType
                                    String contentType = InstructionHelper.notBlank(joEl, "elementContentType") ? joEl.getString("elementContentType") : "text/plain";

                                    //set content type
                                    ContentElement ce = cf.getElement(joEl.getString("elementName"));
                                    // getElement is looked up by elementName; the value object is
                                    // read, changed and written back with setValue below.
                                    FragmentData fd = ce.getValue();
                                    DataType dataType = fd.getDataType();
                                    log.info("valueType: "+dataType.getValueType()+" "+" typeString: "+dataType.getSemanticType()+" | "+dataType.getTypeString());
                                    // The content type is set on the value before the new value so
                                    // both are stored together when written back.
                                    fd.setContentType(contentType);
                                    JsonValue.ValueType vtEl = joEl.get("elementValue").getValueType();
                                    //multi value
                                    if(dataType.isMultiValue()){
                                        log.info("is multi");
                                        if(vtEl == JsonValue.ValueType.ARRAY){
                                            JsonArray jaValue = joEl.getJsonArray("elementValue");
                                            String values[] = new String[jaValue.size()];
                                            for(int j=0;j<jaValue.size();j++){
                                                values[j] = jaValue.getString(j);
                                            }
                                            fd.setValue(values);
                                        }
                                        else if(vtEl == JsonValue.ValueType.NUMBER){
                                            JsonNumber jnum = joEl.getJsonNumber("elementValue");
                                            if(jnum.isIntegral()){
                                                fd.setValue(jnum.longValue());
                                            }else{
                                                fd.setValue(jnum.doubleValue());
                                            }
                                        }else if(vtEl == JsonValue.ValueType.FALSE || vtEl == JsonValue.ValueType.TRUE){
                                            fd.setValue(joEl.getBoolean("elementValue"));
                                        }else{
                                            fd.setValue(joEl.getString("elementValue"));
                                        }
                                        // Writing the changed FragmentData back to the element is
                                        // what stores it; changing fd alone has no effect.
                                        ce.setValue(fd);
                                    }else{
                                        // Single-value elements take longs for integral numbers,
                                        // doubles for others, booleans for true or false, and
                                        // strings for everything else.
                                        if(vtEl == JsonValue.ValueType.NUMBER){
                                            JsonNumber jnum = joEl.getJsonNumber("elementValue");
                                            if(jnum.isIntegral()){
                                                fd.setValue(jnum.longValue());
                                            }else{
                                                fd.setValue(jnum.doubleValue());
                                            }
                                        }else if(vtEl == JsonValue.ValueType.FALSE || vtEl == JsonValue.ValueType.TRUE){
                                            fd.setValue(joEl.getBoolean("elementValue"));
                                        }else{
                                            fd.setValue(joEl.getString("elementValue"));
                                        }
                                        ce.setValue(fd);
                                    }
                                }
                            }
                            // The single commit makes the fragment, metadata and element values
                            // persist together.
                            resolver.commit();
                        }else{
                            retMsg = "ContentFragment already exists.";
                        }
                    }catch(ContentFragmentException | PersistenceException e){
                        log.error("Error!", e);
                        retMsg = "Error creating CF.";
                    }
                }else{
                    retMsg = "No resource found for Parent Folder path.";
                }
            }else{
                retMsg = "No resource found for CF Template path.";
            }
        }
        return retMsg;
    }

    /**
     * Copies the subtree at sourcePath under parentFolder using JCR, then optionally updates
     * title, cq:template and properties on the copy. The destination name is name, or
     * titleToName(title) when name is blank, and an existing node at the destination is reported
     * without copying.
     */
    private String copyResource(JsonObject joInstruction, ResourceResolver resolver){
        // checkCopyElements returns "success" or an error message, just as checkCreateElements
        // does for create.
        String retMsg = InstructionHelper.checkCopyElements(joInstruction);
        if(retMsg.equals("success")){
            //source path and parent folder must resolve
            Resource resTest = resolver.getResource(joInstruction.getString("sourcePath"));
            if(resTest == null )
                return "Source Path for copy is not a valid resource";
            resTest = resolver.getResource(joInstruction.getString("parentFolder"));
            if(resTest == null)
                return "Parent Folder for copy is not a valid resource";

            try{
                //copy resource 
                Session session = resolver.adaptTo(Session.class);
                
                //source node names for copy destination name
                String nodeName;
                if(InstructionHelper.notBlank(joInstruction, "name"))
                    nodeName = joInstruction.getString("name");
                else
                    nodeName = InstructionHelper.titleToName(joInstruction.getString("title"));
                final String parentPath = InstructionHelper.pathCheck(joInstruction.getString("parentFolder"));
                
                // The existence check uses the path built from the checked parent, so the copy
                // never overwrites an existing node.
                if(!session.nodeExists(parentPath+"/"+nodeName)){
                    //copy using JcrUtil.copy()
                    Node nodeSrc = session.getNode(joInstruction.getString("sourcePath"));
                    Node nodeDes = session.getNode(parentPath);
                    // JcrUtil.copy copies the node with all descendants, so copying a page also
                    // copies its child pages.
                    Node node = JcrUtil.copy(nodeSrc, nodeDes, nodeName);
                    // Saving right after the copy makes the new node resolvable through the
                    // resolver later in this method.
                    session.save();

                    //modify title if needed
                    if(InstructionHelper.notBlank(joInstruction, "title")){
                        // A title is only replaced where jcr:title already exists, first on the
                        // node and then on jcr:content; a copy with neither gets no title.
                        if(node.hasProperty("jcr:title")){
                            node.setProperty("jcr:title", joInstruction.getString("title"));
                            session.save();
                        }else if(node.hasProperty("jcr:content/jcr:title")){
                            Node content = node.getNode("jcr:content");
                            content.setProperty("jcr:title", joInstruction.getString("title"));
                            session.save();
                        }
                    }
                    //update cq:template for pages.
                    if(InstructionHelper.notBlank(joInstruction, "templatePath")){
                        // cq:template is likewise only updated where it already exists, which for
                        // pages is on jcr:content.
                        if(node.hasProperty("cq:template")){
                            node.setProperty("cq:template", joInstruction.getString("templatePath"));
                            session.save();
                        }else if(node.hasProperty("jcr:content/cq:template")){
                            Node content = node.getNode("jcr:content");
                            content.setProperty("cq:template", joInstruction.getString("templatePath"));
                            session.save();
                        }
                    }

                    //set properties for new node to page, xf, cf, cfm
                    if(InstructionHelper.notBlank(joInstruction, "properties")){
                        // The resource is looked up again by the copy's path so updateProperties
                        // can work on a Sling resource.
                        Resource resource = resolver.getResource(node.getPath());
                        log.info("nodePaht: "+node.getPath());
                        log.info("resource is null: "+(resource == null));
                        String type = joInstruction.getString("type");
                        JsonArray jaProperties = joInstruction.getJsonArray("properties");
                        // As in setProp, pages and experience fragments receive the properties on
                        // jcr:content and other types on the node itself.
                        if(type.equalsIgnoreCase("page") || type.equalsIgnoreCase("xf"))
                            this.updateProperties(resource.getChild("jcr:content"), jaProperties);
                        else
                            this.updateProperties(resource, jaProperties);
                    }
                }else{
                    return "Copy resource already exists at destination";
                }
            }catch(AccessDeniedException | ItemExistsException | LockException 
                | ReferentialIntegrityException | InvalidItemStateException e){
                log.error("Error!", e);
                retMsg = "Error executing resolver copy.";
            }catch(RepositoryException | NumberFormatException e){
                log.error("Error!", e);
                retMsg = "Error executing resolver copy.";
            }catch(PersistenceException e){
                log.error("Error!", e);
                retMsg = "Error setting properties";
            }
        }
        return retMsg;
    }
}
