/*
 * Runs the workflow steps inside real workflow models on the host and checks what they post to the
 * receiver and what they write to the repository. start loads site, DAM and XF content from JSON
 * files and adds three PNG assets. Each test then builds a fresh model with model and step, starts
 * it with run or start, and reads the posts in order through nextPost, parsing them with field and
 * wfid. UpdateStatus and ContentAPI are driven over HTTP. The fixture is shared, so each test adds
 * its own nodes and models.
 */
package com.syrorio.wfpocutil.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.Status;
import com.adobe.granite.workflow.exec.Workflow;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.syrorio.wfpocutil.core.services.HTMLtoZIP;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.json.Json;
import javax.json.JsonObject;

import org.apache.sling.api.resource.ValueMap;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WorkflowTest {
    /**
     * Numbers the models so every call to model gets a new path and no model is reused between
     * tests.
     */
    private static final AtomicInteger MODELS = new AtomicInteger();
    private static HostFixture fixture;

    @BeforeAll
    static void start() throws Exception {
        fixture = new HostFixture("/content/site=src/test/resources/site.json", "/content/dam/site=src/test/resources/dam.json",
                "/content/experience-fragments/site=src/test/resources/xf.json");
        for (String asset : new String[] {"logo.png", "xf.png", "related.png"}) {
            fixture.host.context.create().asset("/content/dam/site/" + asset, 1, 1, "image/png");
        }
    }

    // a new workflow model whose steps each have the given properties, a null step being a participant step
    private static String model(Object[]... steps) {
        String model = "/var/workflow/models/test" + MODELS.incrementAndGet();
        for (int i = 0; i < steps.length; i++) {
            // Steps become the children step0, step1 and so on, in argument order.
            fixture.host.context.create().resource(model + "/step" + i, steps[i] == null ? new Object[] {"jcr:title", "Review"} : steps[i]);
        }
        return model;
    }

    private static Object[] step(String process, Object... args) {
        // Every step posts to the receiver through fusionEndpoint. args follow as further
        // name-value pairs, such as "json" and its template.
        List<Object> props = new ArrayList<>(List.of("process", process, "fusionEndpoint", fixture.receiverUrl));
        props.addAll(List.of(args));
        return props.toArray();
    }

    private static WorkflowSession session() {
        return fixture.host.context.resourceResolver().adaptTo(WorkflowSession.class);
    }

    private static Workflow run(String payloadType, String payload, String process, Object... args) throws Exception {
        return start(payloadType, payload, step(process, args));
    }

    // starts a new model of the given steps on the payload
    private static Workflow start(String payloadType, String payload, Object[]... steps) throws Exception {
        WorkflowSession session = session();
        // payloadType is JCR_PATH or URL in these tests; the model is read back from the path that
        // model returns.
        return session.startWorkflow(session.getModel(model(steps)), session.newWorkflowData(payloadType, payload));
    }

    // the value of a text field in a posted multipart body
    private static String field(String post, String name) {
        // Matches a part header with exactly name="x" followed by a line break, then any further
        // header lines, the blank line, and the value up to the next CRLF and "--". For
        // name="json" and a part ending "next\r\n--b", it gives "next". A file part, whose name is
        // followed by a filename attribute, never matches, so zip parts are found with their own
        // pattern.
        Matcher matcher = Pattern.compile("name=\"" + name + "\"\r\n(?:[^\r]+\r\n)*\r\n(.*?)\r\n--", Pattern.DOTALL).matcher(post);
        return matcher.find() ? matcher.group(1) : null;
    }

    // UpdateStatus' answer to a POST of the given form
    private static String updateStatus(String form) throws Exception {
        return fixture.send("POST", "/bin/poc/updatestatus", "application/x-www-form-urlencoded", form);
    }

    private static String wfid(String post) {
        Matcher matcher = Pattern.compile("\"wfid\":\"([^\"]+)\"").matcher(post);
        assertTrue(matcher.find(), post);
        return matcher.group(1);
    }

    @Test
    void createWfStartsModelByNameOrPathOnSourcePathWithMetadata() throws Exception {
        // The json argument is a template that SendJSON fills and posts, here to learn each
        // workflow's id and payload path.
        String model = model(step("SendJSON", "json", "{\"wfid\":\"<<$WFID$>>\",\"path\":\"<<$PATH$>>\"}"));
        // The first instruction names the model by its last path segment, the second by its full
        // path, and the third by a model that does not exist.
        String answer = fixture.contentApi("{'action':'create','type':'wf','sourcePath':'/content/site/en','templatePath':'" + model.substring(model.lastIndexOf('/') + 1)
                + "','properties':[{'propName':'owner','propValue':'me'},{'propName':'big','propValue':3000000000},{'propName':'urgent','propValue':true}]}",
                "{'action':'create','type':'wf','sourcePath':'/content/site','templatePath':'" + model + "'}",
                "{'action':'create','type':'wf','sourcePath':'/content/site','templatePath':'/var/workflow/models/missing'}");
        // Only the third instruction fails, so its message alone follows the separator.
        assertTrue(answer.contains("\"status\":\"Error Detected\",\"message\":\" | Error starting workflow\""), answer);
        String first = fixture.nextPost();
        assertTrue(first.contains("\"path\":\"/content/site/en\""), first);
        MetaDataMap metaData = session().getWorkflow(wfid(first)).getWorkflowData().getMetaDataMap();
        assertEquals("me", metaData.get("owner"));
        // Instruction properties reach the workflow metadata with their JSON types: 3000000000 as
        // a Long and true as a Boolean.
        assertEquals(3000000000L, metaData.get("big"));
        assertEquals(true, metaData.get("urgent"));
        // The posts arrive in the order the instructions were listed.
        assertTrue(fixture.nextPost().contains("\"path\":\"/content/site\""));
    }

    @Test
    void updateStatusWritesStatusAndIdsAndCompletesTheActiveWorkItem() throws Exception {
        // The null step is a participant step that holds each workflow until UpdateStatus
        // completes it; the step after it then posts "after review".
        String model = model(step("SendJSON", "json", "{\"wfid\":\"<<$WFID$>>\"}"), null, step("SendJSON", "json", "after review"));
        fixture.contentApi("{'action':'create','type':'wf','sourcePath':'/content/site/en','templatePath':'" + model + "'}",
                "{'action':'create','type':'wf','sourcePath':'/content/dam/site/logo.png','templatePath':'" + model + "'}");
        String pageWf = wfid(fixture.nextPost());
        String assetWf = wfid(fixture.nextPost());
        // a GET, such as a link followed from another site, changes nothing
        fixture.get("/bin/poc/updatestatus?itemPath=/content/site/en&status=APP&wfid=" + pageWf + "&projectid=P1&reqid=R1");
        // Work item 1 is the participant step; it is still ACTIVE, so the GET did not advance it.
        assertEquals(Status.ACTIVE, session().getWorkflow(pageWf).getWorkItems().get(1).getStatus());

        // status is sent as a short code and stored on the page in words, APP as Approved, while
        // the workflow metadata keeps the code. The active work item is completed, so the third
        // step posts and the workflow ends.
        String answer = updateStatus("itemPath=/content/site/en&status=APP&wfid=" + pageWf + "&projectid=P1&reqid=R1");
        assertEquals("{\"Info\":\"Resource found.\"}", answer);
        assertEquals("after review", field(fixture.nextPost(), "json"));
        ValueMap page = fixture.props("/content/site/en/jcr:content");
        assertEquals(List.of("Approved", "P1", "R1"), List.of(page.get("pocstatus"), page.get("projID"), page.get("reqID")));
        Workflow workflow = session().getWorkflow(pageWf);
        MetaDataMap metaData = workflow.getWorkflowData().getMetaDataMap();
        assertEquals(List.of("APP", "P1", "R1"), List.of(metaData.get("pocstatus"), metaData.get("projID"), metaData.get("reqID")));
        assertEquals(Status.COMPLETE, workflow.getWorkItems().get(1).getStatus());
        assertEquals("COMPLETED", workflow.getState());

        // For an asset the values go to jcr:content/metadata and NO becomes Rejected. A request
        // without reqid leaves reqID as an empty string.
        updateStatus("itemPath=/content/dam/site/logo.png&status=NO&wfid=" + assetWf + "&projectid=P2");
        assertEquals("after review", field(fixture.nextPost(), "json"));
        ValueMap asset = fixture.props("/content/dam/site/logo.png/jcr:content/metadata");
        assertEquals(List.of("Rejected", "P2", ""), List.of(asset.get("pocstatus"), asset.get("projID"), asset.get("reqID")));

        // wfid and projectid are required and reqid is not. An unknown path and an unknown
        // workflow each give their own error.
        assertEquals("{\"Error\":\"Missing Parameters!\"}", updateStatus("itemPath=/content/site/en&status=APP"));
        assertEquals("{\"Error\":\"Resource not found at:/content/nope\"}",
                updateStatus("itemPath=/content/nope&status=APP&wfid=" + pageWf + "&projectid=P1"));
        assertEquals("{\"Error\":\"Error updating workflow /var/workflow/instances/none\"}",
                updateStatus("itemPath=/content/site/en&status=APP&wfid=/var/workflow/instances/none&projectid=P1"));
    }

    @Test
    void sendJsonFillsMarkersFromJcrPathAndUrlPayloads() throws Exception {
        String json = "{\"id\":\"<<$WFID$>>\",\"path\":\"<<$PATH$>>\",\"name\":\"<<$NAME$>>\",\"title\":\"<<$TITLE$>>\",\"text\":\"<<text>>\",\"none\":\"<<none>>\"}";
        Workflow workflow = run("JCR_PATH", "/content/site/en", "SendJSON", "json", json);
        assertEquals("{\"id\":\"" + workflow.getId() + "\",\"path\":\"/content/site/en\",\"name\":\"en\",\"title\":\"English\",\"text\":\"Hello\",\"none\":\"\"}",
                field(fixture.nextPost(), "json"));
        // For a URL payload the path is the URL-decoded itemid query parameter, not the URL's own
        // path. An asset with no title gets its name as the title.
        run("URL", "/assets.html/content/dam/site/logo.png?itemid=%2Fcontent%2Fdam%2Fsite%2Flogo.png&_charset_=utf-8&cidx=2&_dc=1574087913999", "SendJSON", "json", json);
        String posted = field(fixture.nextPost(), "json");
        assertTrue(posted.contains("\"path\":\"/content/dam/site/logo.png\",\"name\":\"logo.png\",\"title\":\"logo.png\""), posted);
        // itemid as the last parameter
        run("URL", "/assets.html/content/dam/site/logo.png?itemid=%2Fcontent%2Fdam%2Fsite%2Flogo.png", "SendJSON", "json", json);
        posted = field(fixture.nextPost(), "json");
        assertTrue(posted.contains("\"path\":\"/content/dam/site/logo.png\""), posted);
        // quotes and backslashes in values stay valid JSON
        fixture.host.context.create().page("/content/site/quoted", "/conf/site/templates/page", "jcr:title", "Say \"Hi\" \\ now", "text", "a\"b");
        run("JCR_PATH", "/content/site/quoted", "SendJSON", "json", json);
        // Parsing the post back proves the quote and backslash in the page's values were escaped.
        JsonObject parsed = Json.createReader(new StringReader(field(fixture.nextPost(), "json"))).readObject();
        assertEquals(List.of("Say \"Hi\" \\ now", "a\"b"), List.of(parsed.getString("title"), parsed.getString("text")));
    }

    @Test
    void publishToPreviewActivatesPayloadAndReferencesOnThePreviewAgent() throws Exception {
        // The test expects the page and the five other paths listed below, which the page's
        // content points to, to be activated on the preview agent only.
        Workflow workflow = run("JCR_PATH", "/content/site/en", "PublishToPreview", "PROCESS_ARGS", "updateMetadata=true");
        for (String path : new String[] {"/content/site/en", "/content/dam/site/logo.png", "/content/experience-fragments/site/promo/master",
            "/content/dam/site/xf.png", "/content/dam/site/article", "/content/dam/site/related.png"}) {
            ValueMap content = fixture.props(path + "/jcr:content");
            assertEquals("Activate", content.get("cq:lastReplicationAction_preview"), path);
            assertNull(content.get("cq:lastReplicationAction"), path);
        }
        // The page's preview URL is stored in the workflow metadata.
        assertEquals("http://localhost:4503/content/site/en.html", workflow.getWorkflowData().getMetaDataMap().get("externalPreviewUrl"));

        // a fragmentPath that is no content fragment, and a URL payload with itemid last
        fixture.host.context.create().page("/content/site/nocf", "/conf/site/templates/page", "No Fragment");
        // fragmentPath points at a page, not a content fragment; the step passes over it and still
        // activates the payload.
        fixture.host.context.create().resource("/content/site/nocf/jcr:content/cf", "fragmentPath", "/content/site/eds");
        run("URL", "/sites.html/content/site/nocf?itemid=%2Fcontent%2Fsite%2Fnocf", "PublishToPreview");
        assertEquals("Activate", fixture.props("/content/site/nocf/jcr:content").get("cq:lastReplicationAction_preview"));
        // the workflow session's resolver stays open for the next step
        start("JCR_PATH", "/content/site/en", step("PublishToPreview"), step("SendJSON", "json", "next"));
        assertEquals("next", field(fixture.nextPost(), "json"));

        // previewServerId=publish sends the activation to the default agent, and no
        // externalPreviewUrl is recorded.
        workflow = run("JCR_PATH", "/content/site/eds/index", "PublishToPreview", "PROCESS_ARGS", "previewServerId=publish");
        assertEquals("Activate", fixture.props("/content/site/eds/index/jcr:content").get("cq:lastReplicationAction"));
        assertNull(fixture.props("/content/site/eds/index/jcr:content").get("cq:lastReplicationAction_preview"));
        assertFalse(workflow.getWorkflowData().getMetaDataMap().containsKey("externalPreviewUrl"));
    }

    @Test
    void sendPreviewToWorkfrontPostsTypeIdsAndPreviewUrl() throws Exception {
        // projectID is passed to the step but reqID is not, yet the post still carries R0. The
        // page's pocstatus becomes Pending.
        run("JCR_PATH", "/content/site/en", "SendPreviewToWorkfront", "projectID", "P9");
        String post = fixture.nextPost();
        assertEquals(List.of("Tactic", "en", "P9", "R0", "http://localhost:4503/content/site/en.html"),
                List.of(field(post, "itemType"), field(post, "itemName"), field(post, "projid"), field(post, "reqid"), field(post, "previewURL")));
        assertEquals("Pending", fixture.props("/content/site/en/jcr:content").get("pocstatus"));

        // For a content fragment it is the other way round: reqID is passed, P5 is not. The status
        // goes on the metadata node.
        run("JCR_PATH", "/content/dam/site/article", "SendPreviewToWorkfront", "reqID", "R9");
        post = fixture.nextPost();
        assertEquals(List.of("ContentFragment", "P5", "R9"), List.of(field(post, "itemType"), field(post, "projid"), field(post, "reqid")));
        assertEquals("Pending", fixture.props("/content/dam/site/article/jcr:content/metadata").get("pocstatus"));

        // itemType follows the payload: Tactic for a page, ContentFragment for a fragment,
        // ExperienceFragment for an XF variant.
        run("JCR_PATH", "/content/experience-fragments/site/promo/master", "SendPreviewToWorkfront");
        assertEquals("ExperienceFragment", field(fixture.nextPost(), "itemType"));

        run("JCR_PATH", "/content/site/eds/en/about", "SendPreviewToWorkfront");
        // Pages under /content/site/eds get a preview URL on an outside host, built from the path
        // below the site root. The root itself gives the host followed by a single slash.
        assertEquals("https://main--site--acme.hlx.page/en/about", field(fixture.nextPost(), "previewURL"));
        run("JCR_PATH", "/content/site/eds", "SendPreviewToWorkfront");
        assertEquals("https://main--site--acme.hlx.page/", field(fixture.nextPost(), "previewURL"));

        // a URL payload with itemid last; the session's resolver stays open for the next step
        start("URL", "/sites.html/content/site/en?itemid=%2Fcontent%2Fsite%2Fen", step("SendPreviewToWorkfront"), step("SendJSON", "json", "next"));
        assertEquals("en", field(fixture.nextPost(), "itemName"));
        assertEquals("next", field(fixture.nextPost(), "json"));
    }

    @Test
    void sendZipToWorkfrontPostsThePageZipOrSavesItInTheDam() throws Exception {
        run("JCR_PATH", "/content/site/en", "Send ZIP to Workfront");
        String post = fixture.nextPost();
        // The zip travels as the file part zipBinary, its bytes carried inside the ISO-8859-1
        // string of the post.
        Matcher zip = Pattern.compile("filename=\"zipBinary\"\r\nContent-Type: application/octet-stream\r\n(?:[^\r]+\r\n)*\r\n(.*?)\r\n--", Pattern.DOTALL).matcher(post);
        assertTrue(zip.find(), post);
        List<String> entries = new ArrayList<>();
        String index = null;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.group(1).getBytes(StandardCharsets.ISO_8859_1)))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.add(entry.getName());
                String content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // Only the text of the first entry, index.html, is kept for the checks below.
                index = index == null ? content : index;
            }
        }
        assertEquals(List.of("index.html", "resource/logo.png"), entries);
        // The page's image is packed under resource/, and index.html keeps its DAM path in
        // origref.
        assertTrue(index.contains("<title>English</title>") && index.contains("origref=\"/content/dam/site/logo.png\""), index);

        // With sendBinary false, the zip is stored as a DAM asset and only its path is posted.
        run("JCR_PATH", "/content/site/en", "Send ZIP to Workfront", "sendBinary", "false");
        assertEquals("/content/dam/site/en.zip", field(fixture.nextPost(), "zipLocation"));
        assertNotNull(fixture.resource("/content/dam/site/en.zip/jcr:content/renditions/original"));
        // a page that fails to render (here, one without jcr:content) gives no zip
        assertNull(fixture.host.context.getService(HTMLtoZIP.class).pageToZip("/content/site/eds/en", "forzip", "html", "", fixture.host.context.resourceResolver()));
    }
}
