/*
 * Answers only from stored content, so its HTML and JSON differ from what AEM's components and
 * Sling's default servlets produce.
 */
package com.syrorio.wfpocutil.host;

import com.day.cq.dam.api.Asset;
import com.day.cq.dam.commons.util.DamUtil;
import com.day.cq.wcm.api.Page;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceUtil;
import org.apache.sling.engine.SlingRequestProcessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for Sling's request processing (SlingRequestProcessor). In AEM it runs a request
 * through the site's components; those are not here, and no renderer is rebuilt. It resolves the
 * path (selectors and extension dropped) and answers from the repository: PATH.json the
 * resource's properties as JSON, PATH.infinity.json its whole subtree (a binary value as its
 * length); a dam:Asset its original rendition; an nt:file its data; a page's .html a plain HTML
 * page with the page's title and the string values of its jcr:content subtree (names without a
 * namespace) in document order. Anything else answers 404 and writes nothing.
 */
public class SlingRequestProcessorStandIn implements SlingRequestProcessor {
    private static final Logger log = LoggerFactory.getLogger(SlingRequestProcessorStandIn.class);

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, ResourceResolver resolver) throws IOException {
        Resource resource = resolver.resolve(request.getRequestURI());
        String pathInfo = StringUtils.defaultString(resource.getResourceMetadata().getResolutionPathInfo());
        String extension = StringUtils.substringAfterLast(pathInfo, ".");
        byte[] body = null;
        String contentType = null;
        try {
            if (ResourceUtil.isNonExistingResource(resource)) {
                body = null;
            } else if (extension.equals("json")) {
                // Only a path containing .infinity. gives deep output, so a numbered depth
                // selector such as .1.json gives the node's own properties alone, whereas Sling's
                // default JSON rendering includes that many levels of children.
                body = json(resource.adaptTo(Node.class), pathInfo.contains(".infinity.")).build().toString().getBytes(StandardCharsets.UTF_8);
                contentType = "application/json";
            } else if (DamUtil.isAsset(resource)) {
                Asset asset = resource.adaptTo(Asset.class);
                body = IOUtils.toByteArray(asset.getOriginal().getStream());
                contentType = asset.getMimeType();
            } else if (resource.isResourceType("nt:file")) {
                body = IOUtils.toByteArray(resource.adaptTo(InputStream.class));
                contentType = resource.getValueMap().get("jcr:content/jcr:mimeType", "application/octet-stream");
            } else if (extension.equals("html") && resource.adaptTo(Page.class) != null) {
                body = html(resource.adaptTo(Page.class)).getBytes(StandardCharsets.UTF_8);
                contentType = "text/html";
            }
        } catch (RepositoryException e) {
            throw new IOException(e);
        }
        log.info("render " + request.getRequestURI() + ": " + (body == null ? "404" : contentType + ", " + body.length + " bytes"));
        if (body == null) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        response.setContentType(contentType);
        response.getOutputStream().write(body);
        response.getOutputStream().flush();
    }

    private JsonObjectBuilder json(Node node, boolean deep) throws RepositoryException {
        JsonObjectBuilder builder = Json.createObjectBuilder();
        for (PropertyIterator it = node.getProperties(); it.hasNext();) {
            Property property = it.nextProperty();
            if (property.isMultiple()) {
                JsonArrayBuilder values = Json.createArrayBuilder();
                for (Value value : property.getValues()) {
                    values.add(json(value));
                }
                builder.add(property.getName(), values);
            } else {
                builder.add(property.getName(), json(property.getValue()));
            }
        }
        for (NodeIterator it = node.getNodes(); deep && it.hasNext();) {
            Node child = it.nextNode();
            builder.add(child.getName(), json(child, true));
        }
        return builder;
    }

    private JsonValue json(Value value) throws RepositoryException {
        switch (value.getType()) {
            case PropertyType.BINARY:
                return Json.createValue(value.getBinary().getSize());
            case PropertyType.LONG:
                return Json.createValue(value.getLong());
            case PropertyType.DOUBLE:
                return Json.createValue(value.getDouble());
            case PropertyType.BOOLEAN:
                return value.getBoolean() ? JsonValue.TRUE : JsonValue.FALSE;
            default:
                return Json.createValue(value.getString());
        }
    }

    private String html(Page page) throws RepositoryException {
        StringBuilder html = new StringBuilder("<html><head><title>" + page.getTitle() + "</title></head><body>\n<h1>" + page.getTitle() + "</h1>\n");
        addStrings(page.getContentResource().adaptTo(Node.class), html);
        return html.append("</body></html>\n").toString();
    }

    private void addStrings(Node node, StringBuilder html) throws RepositoryException {
        for (PropertyIterator it = node.getProperties(); it.hasNext();) {
            Property property = it.nextProperty();
            if (!property.getName().contains(":") && property.getType() == PropertyType.STRING) {
                for (Value value : property.isMultiple() ? property.getValues() : new Value[] {property.getValue()}) {
                    html.append("<div>").append(value.getString()).append("</div>\n");
                }
            }
        }
        for (NodeIterator it = node.getNodes(); it.hasNext();) {
            addStrings(it.nextNode(), html);
        }
    }
}
