/*
 * Drives the ContentAPI servlet end to end through HostFixture, posting batches of JSON
 * instructions and checking both the text answer and the repository content that results. One
 * fixture, started once, is shared by every test, so each test uses its own node names. The status
 * is "success" when every instruction passes. Otherwise each failing instruction appends " | " and
 * its message, in the order the instructions were sent.
 */
package com.syrorio.wfpocutil.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.Calendar;
import java.util.concurrent.CompletableFuture;

import org.apache.sling.api.resource.ValueMap;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ContentApiTest {
    private static final String OK = "\"status\":\"success\"";
    private static HostFixture fixture;

    @BeforeAll
    static void start() throws Exception {
        fixture = new HostFixture();
        // The parent page that the create, set and copy tests work under.
        fixture.host.context.create().page("/content/site/en", "/conf/site/templates/page", "English");
    }

    @Test
    void createPageWithProperties() throws Exception {
        // Traced: parentFolder ends in a slash, and title "My New Page" names the page
        // my-new-page. 3000000000 is beyond int range, so it is stored as a Long. "size{long}"
        // drops its type hint and turns "12" into 12L. "when{date}" keeps the instant with its
        // offset applied. "a/b" writes b on a child node a.
        String answer = fixture.contentApi("{'action':'create','type':'page','parentFolder':'/content/site/en/',"
                + "'templatePath':'/conf/site/templates/page','title':'My New Page','properties':["
                + "{'propName':'text','propValue':'Hi'},{'propName':'count','propValue':3000000000},"
                + "{'propName':'flag','propValue':true},{'propName':'size{long}','propValue':'12'},"
                + "{'propName':'when{date}','propValue':'2017-02-09T17:50:00.000-08:00'},{'propName':'a/b','propValue':'nested'}]}");
        assertTrue(answer.contains(OK), answer);
        ValueMap props = fixture.props("/content/site/en/my-new-page/jcr:content");
        assertEquals("My New Page", props.get("jcr:title"));
        assertEquals("/conf/site/templates/page", props.get("cq:template"));
        assertEquals("Hi", props.get("text"));
        assertEquals(3000000000L, props.get("count"));
        assertEquals(true, props.get("flag"));
        assertEquals(12L, props.get("size"));
        assertEquals(Instant.parse("2017-02-10T01:50:00Z"), props.get("when", Calendar.class).toInstant());
        assertEquals("nested", fixture.props("/content/site/en/my-new-page/jcr:content/a").get("b"));
        // a date that does not parse is an error, not the time of the call; so is a long that does not parse
        String create = "{'action':'create','type':'page','parentFolder':'/content/site/en','templatePath':'/conf/site/templates/page',";
        // Neither value parses: the date has no milliseconds and "12.5" is no long. Both failures
        // give the same message, appended once per instruction.
        answer = fixture.contentApi(create + "'title':'Dated','properties':[{'propName':'when{date}','propValue':'2017-02-09T17:50:00-08:00'}]}",
                create + "'title':'Sized','properties':[{'propName':'size{long}','propValue':'12.5'}]}");
        assertTrue(answer.contains("\"message\":\" | Error creating page properties | Error creating page properties\""), answer);
        // props() would throw if the page were missing, so this also shows the page is still
        // created and only the bad property is left out.
        assertNull(fixture.props("/content/site/en/dated/jcr:content").get("when"));
    }

    @Test
    void createFolder() throws Exception {
        // The second instruction repeats the name and is refused; the title written by the first
        // one stays.
        String answer = fixture.contentApi("{'action':'create','type':'folder','parentFolder':'/content/site','name':'files','title':'Files'}",
                "{'action':'create','type':'folder','parentFolder':'/content/site','name':'files'}");
        assertTrue(answer.contains("Folder already exists."), answer);
        assertEquals("sling:Folder", fixture.props("/content/site/files").get("jcr:primaryType"));
        assertEquals("Files", fixture.props("/content/site/files").get("jcr:title"));
    }

    @Test
    void copyPageWithNewTitleTemplateAndProperties() throws Exception {
        fixture.host.context.create().page("/content/site/en/source", "/conf/site/templates/page", "jcr:title", "Source", "keep", "me");
        // Title "Copied Page" names the copy copied-page. templatePath replaces cq:template on the
        // copy, while the source's other properties are carried over and the source itself stays
        // unchanged.
        String copy = "{'action':'copy','type':'page','sourcePath':'/content/site/en/source','parentFolder':'/content/site',"
                + "'title':'Copied Page','templatePath':'/conf/site/templates/other','properties':[{'propName':'extra','propValue':'yes'}]}";
        assertTrue(fixture.contentApi(copy).contains(OK));
        ValueMap props = fixture.props("/content/site/copied-page/jcr:content");
        assertEquals("Copied Page", props.get("jcr:title"));
        assertEquals("/conf/site/templates/other", props.get("cq:template"));
        assertEquals("me", props.get("keep"));
        assertEquals("yes", props.get("extra"));
        assertEquals("Source", fixture.props("/content/site/en/source/jcr:content").get("jcr:title"));
        // a copy never overwrites
        assertTrue(fixture.contentApi(copy).contains("Copy resource already exists at destination"));
    }

    @Test
    void deleteAndDeleteOfMissingPath() throws Exception {
        fixture.host.context.create().page("/content/site/en/old", "/conf/site/templates/page", "Old");
        assertTrue(fixture.contentApi("{'action':'delete','type':'page','sourcePath':'/content/site/en/old'}").contains(OK));
        assertNull(fixture.resource("/content/site/en/old"));
        // A second delete of the same path answers with an error rather than succeeding silently.
        String answer = fixture.contentApi("{'action':'delete','type':'page','sourcePath':'/content/site/en/old'}");
        assertTrue(answer.contains("No resource found at sourcePath to Delete."), answer);
    }

    @Test
    void setPropertiesOnPageContentAndOnOtherResources() throws Exception {
        // For type page the property goes under jcr:content, and "seo/robots" creates a child node
        // seo. For other types it goes on the resource itself, and "{double}" stores 1.5 as a
        // Double.
        String answer = fixture.contentApi("{'action':'set','type':'page','sourcePath':'/content/site/en','properties':[{'propName':'seo/robots','propValue':'noindex'}]}",
                "{'action':'set','type':'folder','sourcePath':'/content/site','properties':[{'propName':'ratio{double}','propValue':'1.5'}]}");
        assertTrue(answer.contains(OK), answer);
        assertEquals("noindex", fixture.props("/content/site/en/jcr:content/seo").get("robots"));
        assertEquals(1.5, fixture.props("/content/site").get("ratio"));
        answer = fixture.contentApi("{'action':'set','type':'page','sourcePath':'/content/site/none','properties':[{'propName':'a','propValue':'b'}]}");
        assertTrue(answer.contains("\"message\":\" | No resource found at sourcePath to Set.\""), answer);
    }

    @Test
    void waitUntilResourceAppears() throws Exception {
        CompletableFuture<String> answer = CompletableFuture.supplyAsync(() -> {
            try {
                // waitTime is in milliseconds: 50 intervals of 100 ms allow about 5 s of polling,
                // while the folder appears about 300 ms in.
                return fixture.contentApi("{'action':'wait','type':'page','sourcePath':'/content/site/later','waitTime':100,'maxIntervals':50}");
            } catch (Exception e) {
                // A Supplier cannot throw checked exceptions, so they are wrapped here.
                throw new IllegalStateException(e);
            }
        });
        Thread.sleep(300);
        long created = System.currentTimeMillis();
        fixture.contentApi("{'action':'create','type':'folder','parentFolder':'/content/site','name':'later'}");
        assertTrue(answer.get().contains(OK), answer.get());
        // An answer within 2 s of the creation shows the wait returns on the next poll, not after
        // all 50 intervals.
        assertTrue(System.currentTimeMillis() - created < 2000);
    }

    @Test
    void waitTimesOutAfterMaxIntervals() throws Exception {
        long start = System.currentTimeMillis();
        String answer = fixture.contentApi("{'action':'wait','type':'page','sourcePath':'/content/site/never','waitTime':100,'maxIntervals':3}");
        // 3 intervals of 100 ms, so the call takes at least 300 ms before it gives up.
        assertTrue(System.currentTimeMillis() - start >= 300);
        assertTrue(answer.contains("\"message\":\" | Timed out waiting for /content/site/never\""), answer);
    }

    @Test
    void answersErrorsForMissingInstructionsUnknownActionsAndMissingNames() throws Exception {
        // Sent raw rather than through contentApi, so the body has no instructions array. The
        // status is then "Error", not the "Error Detected" used for per-instruction failures.
        String answer = fixture.send("POST", "/bin/poc/contentapi", "application/json", "{\"other\":[]}");
        assertTrue(answer.contains("\"status\":\"Error\",\"message\":\"Malformed json submitted. No instructions element found.\""), answer);
        // "move" is no known action. The create passes the parentFolder and templatePath check but
        // then fails for having neither name nor title.
        answer = fixture.contentApi("{'action':'move','type':'page'}",
                "{'action':'create','type':'page','parentFolder':'/content/site','templatePath':'/conf/site/templates/page'}");
        assertTrue(answer.contains("\"status\":\"Error Detected\",\"message\":\" | Unknown instruction type. | Missing name or title for create.\""), answer);
    }

    @Test
    void fusionTestListsFormFieldsByValueAndUploadsByFileName() throws Exception {
        // A hand-built multipart body with boundary b, holding one text field and one file upload,
        // each part ending in CRLF.
        String body = "--b\r\nContent-Disposition: form-data; name=\"itemName\"\r\n\r\nhome\r\n"
                + "--b\r\nContent-Disposition: form-data; name=\"zipBinary\"; filename=\"home.zip\"\r\n"
                + "Content-Type: application/zip\r\n\r\nPK\r\n--b--\r\n";
        String answer = fixture.send("POST", "/bin/poc/fusiontest", "multipart/form-data; boundary=b", body);
        assertTrue(answer.startsWith("SENT TO ME:\n"), answer);
        // Text fields are echoed with their value and uploads with their file name, one per line
        // after the "SENT TO ME:" header.
        assertTrue(answer.contains("itemName : home\n") && answer.contains("zipBinary : home.zip\n"), answer);
    }
}
