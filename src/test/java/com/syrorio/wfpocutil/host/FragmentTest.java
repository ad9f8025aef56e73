/*
 * Covers creating experience fragments, content fragment models and content fragments through
 * ContentAPI, and turning a fragment into a zip with HTMLtoZIP. start runs MODEL and FRAGMENT
 * once, in that order: the model titled Article lands at /content/dam/models/article, which
 * FRAGMENT names as its templatePath. The resulting first-article fragment is shared by the later
 * tests, and one of them adds a description and a variation to it.
 */
package com.syrorio.wfpocutil.host;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.cq.dam.cfm.ContentFragment;
import com.adobe.cq.dam.cfm.VariationTemplate;
import com.syrorio.wfpocutil.core.services.HTMLtoZIP;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ValueMap;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FragmentTest {
    private static final String OK = "\"status\":\"success\"";
    /**
     * Seven fields, one per metaType. "video" is included to show that an unsupported type is left
     * out.
     */
    private static final String MODEL = "{'action':'create','type':'cfm','parentFolder':'/content/dam/models','title':'Article','cfmFields':["
            + "{'name':'headline','metaType':'text-single'},{'name':'tags','metaType':'text-single','isMultifield':true},"
            + "{'name':'count','metaType':'number'},{'name':'kind','metaType':'enumeration','optionsmultifield':[{'fieldLabel':'News','fieldValue':'news'}]},"
            + "{'name':'live','metaType':'boolean'},{'name':'when','metaType':'date'},{'name':'odd','metaType':'video'}]}";
    /**
     * Three kinds of element (a string, a number and an array), plus dc:subject as metadata.
     */
    private static final String FRAGMENT = "{'action':'create','type':'cf','parentFolder':'/content/dam/test','templatePath':'/content/dam/models/article',"
            + "'title':'First Article','properties':[{'propName':'dc:subject','propValue':'news'}],'cfElements':["
            + "{'elementName':'headline','elementValue':'Hello'},{'elementName':'count','elementValue':5},{'elementName':'tags','elementValue':['a','b']}]}";
    private static HostFixture fixture;

    @BeforeAll
    static void start() throws Exception {
        fixture = new HostFixture();
        // The parent folders must exist before anything can be created in them.
        fixture.host.context.create().resource("/content/experience-fragments/test");
        fixture.host.context.create().resource("/content/dam/models");
        fixture.host.context.create().resource("/content/dam/test");
        assertTrue(fixture.contentApi(MODEL, FRAGMENT).contains(OK));
    }

    @Test
    void createXfWithMasterPlainAndLiveCopyVariants() throws Exception {
        // The four variants cover the naming rules. web has a name, a title and a template. The
        // second has only a title, and social has only a name. email is a live copy of master,
        // with rollout configs given as a short name, a full path and an unknown value.
        String answer = fixture.contentApi("{'action':'create','type':'xf','parentFolder':'/content/experience-fragments/test','templatePath':'/conf/t/xf',"
                + "'title':'Promo Banner','properties':[{'propName':'text','propValue':'Buy'}],'variants':["
                + "{'variantName':'web','variantTitle':'Web','variantTemplate':'/conf/t/xf-web'},{'variantTitle':'Print Copy','variantTemplate':'/conf/t/xf-web'},"
                + "{'variantName':'social','variantTemplate':'/conf/t/xf-web'},"
                + "{'variantName':'email','variantTitle':'Email','isLiveCopy':true,'rolloutConfigs':['default','/libs/msm/wcm/rolloutconfigs/activate','unknown']}]}");
        assertTrue(answer.contains(OK), answer);
        String xf = "/content/experience-fragments/test/promo-banner";
        // The XF's own jcr:content gets the fixed experience fragment template. The instruction's
        // templatePath goes to master, together with the title and the properties.
        assertEquals("/libs/cq/experience-fragments/components/experiencefragment/template", fixture.props(xf + "/jcr:content").get("cq:template"));
        ValueMap master = fixture.props(xf + "/master/jcr:content");
        assertEquals(List.of("Promo Banner", "/conf/t/xf", "Buy"), List.of(master.get("jcr:title"), master.get("cq:template"), master.get("text")));
        assertEquals("/conf/t/xf-web", fixture.props(xf + "/web/jcr:content").get("cq:template"));
        // a variant named by its title alone, and one titled by the XF
        assertEquals("Print Copy", fixture.props(xf + "/print-copy/jcr:content").get("jcr:title"));
        assertEquals("Promo Banner", fixture.props(xf + "/social/jcr:content").get("jcr:title"));
        ValueMap email = fixture.props(xf + "/email/jcr:content");
        // With no variantTemplate, the live copy falls back to the XF's templatePath.
        assertEquals(List.of("Email", "/conf/t/xf"), List.of(email.get("jcr:title"), email.get("cq:template")));
        assertArrayEquals(new String[] {"cq:LiveRelationship"}, email.get("jcr:mixinTypes", String[].class));
        // The sync config points at master and is deep. "default" is expanded under the rollout
        // config folder, the full path is kept as it is, and "unknown" does not appear.
        ValueMap sync = fixture.props(xf + "/email/jcr:content/cq:LiveSyncConfig");
        assertEquals(xf + "/master", sync.get("cq:master"));
        assertEquals(true, sync.get("cq:isDeep"));
        assertArrayEquals(new String[] {"/libs/msm/wcm/rolloutconfigs/default", "/libs/msm/wcm/rolloutconfigs/activate"},
                sync.get("cq:rolloutConfigs", String[].class));
    }

    @Test
    void createCfmWritesOneFieldPerSupportedMetaType() throws Exception {
        Resource model = fixture.resource("/content/dam/models/article");
        assertEquals("/content/dam/models/article/jcr:content/model", model.getValueMap().get("cq:scaffolding"));
        assertEquals(List.of("Article", "enabled"), List.of(model.getValueMap().get("jcr:content/jcr:title"), model.getValueMap().get("jcr:content/status")));
        List<String> fields = new ArrayList<>();
        // Fields are read in node order and flattened to name:valueType:listOrder plus any first
        // option value, so "kind:string:4news" is field 4 with option news.
        for (Resource field : model.getChild("jcr:content/model/cq:dialog/content/items").getChildren()) {
            ValueMap props = field.getValueMap();
            fields.add(props.get("name", "-") + ":" + props.get("valueType", "-") + ":" + props.get("listOrder", "-")
                    + props.get("optionsmultifield/item0/fieldValue", ""));
        }
        // Six entries for seven fields: video, the last field, is skipped.
        assertEquals(List.of("headline:string:1", "tags:string[]:2", "count:long:3", "kind:string:4news", "live:boolean:5",
                "when:calendar/datetime:6"), fields);
        // The same model aimed at a folder that does not exist is refused.
        String answer = fixture.contentApi(MODEL.replace("/content/dam/models", "/content/dam/none"));
        assertTrue(answer.contains("\"message\":\" | No node found for Parent Folder or CFM template path.\""), answer);
    }

    @Test
    void createCfFillsMetadataAndElementsAndReportsRepeatsAndUnknownPaths() throws Exception {
        ContentFragment cf = fixture.resource("/content/dam/test/first-article").adaptTo(ContentFragment.class);
        assertEquals("First Article", cf.getTitle());
        assertEquals("news", cf.getMetaData().get("dc:subject"));
        assertEquals("Hello", cf.getElement("headline").getContent());
        // Element content reads back as text: the number 5 as "5", and the array as its items
        // joined by a newline.
        assertEquals("5", cf.getElement("count").getContent());
        assertEquals("a\nb", cf.getElement("tags").getContent());
        assertEquals("/content/dam/models/article", fixture.props("/content/dam/test/first-article/jcr:content/data").get("cq:model"));

        // Three instructions in one call: a repeat of FRAGMENT, one with a missing model and one
        // with a missing parent. Each adds its own message, in the order sent.
        String answer = fixture.contentApi(FRAGMENT,
                FRAGMENT.replace("/content/dam/models/article", "/content/dam/models/none"),
                FRAGMENT.replace("/content/dam/test", "/content/dam/none"));
        assertTrue(answer.contains("\"message\":\" | ContentFragment already exists. | No resource found for CF Template path. | No resource found for Parent Folder path.\""), answer);
    }

    @Test
    void cfZipHasTitleDescriptionAndATablePerVariation() throws Exception {
        String path = "/content/dam/test/first-article";
        ContentFragment cf = fixture.resource(path).adaptTo(ContentFragment.class);
        // These changes stay on the shared fragment. The other tests' assertions read neither the
        // description nor the variations.
        cf.setDescription("About the article");
        // The variation gets only a headline; its other elements stay empty, as the Summer table
        // shows.
        VariationTemplate variation = cf.createVariation("summer", "Summer", null);
        cf.getElement("headline").createVariation(variation).setContent("Sunny", "text/plain");
        byte[] zip = fixture.host.context.getService(HTMLtoZIP.class).cfToZip(path, null, null, null, fixture.host.context.resourceResolver());
        String index;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // index.html is the first entry, and only that entry is read.
            assertEquals("index.html", in.getNextEntry().getName());
            index = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(index.contains("<title>First Article</title>") && index.contains("<p>About the article</p>"), index);
        // each table: its title row, then a row per element (AEM Mocks also lists the data node's jcr:primaryType)
        String master = StringUtils.substringBetween(index, "colspan=\"2\">Master</td></tr>", "</table>");
        assertTrue(master.contains("<tr><td>headline</td><td>Hello</td></tr><tr><td>count</td><td>5</td></tr><tr><td>tags</td><td>a\nb</td></tr>"), index);
        String summer = StringUtils.substringBetween(index, "colspan=\"2\">Summer</td></tr>", "</table>");
        // In the variation, elements without variation content give empty cells rather than the
        // master values.
        assertTrue(summer.contains("<tr><td>headline</td><td>Sunny</td></tr><tr><td>count</td><td></td></tr><tr><td>tags</td><td></td></tr>"), index);
        // a DAM path that is no content fragment gives no zip
        assertNull(fixture.host.context.getService(HTMLtoZIP.class).cfToZip("/content/dam/test", null, null, null, fixture.host.context.resourceResolver()));
    }
}
