/*
 * Boots a wcm.io AEM Mocks context on the JCR mock repository, wires in the bundle's services and
 * content, and answers HTTP on the loopback interface only. Registered path servlets get their
 * requests directly, and every other path goes to the registered SlingRequestProcessor.
 */
package com.syrorio.wfpocutil.host;

import com.adobe.cq.dam.cfm.ContentFragmentManager;
import com.adobe.cq.dam.cfm.FragmentTemplate;
import com.adobe.granite.workflow.WorkflowSession;
import com.day.cq.commons.Externalizer;
import com.day.cq.contentsync.handler.util.RequestResponseFactory;
import com.day.cq.replication.Replicator;
import com.day.cq.wcm.msm.api.LiveRelationshipManager;
import com.day.cq.wcm.msm.api.RolloutConfigManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.syrorio.wfpocutil.core.services.impl.ContentManipulatorImpl;
import com.syrorio.wfpocutil.core.services.impl.HTMLtoZIPImpl;
import com.syrorio.wfpocutil.core.servlets.ContentAPI;
import com.syrorio.wfpocutil.core.servlets.FusionTest;
import com.syrorio.wfpocutil.core.servlets.UpdateStatus;
import com.syrorio.wfpocutil.core.wf.PublishToPreview;
import com.syrorio.wfpocutil.core.wf.SendJson;
import com.syrorio.wfpocutil.core.wf.SendPreviewToWorkfront;
import com.syrorio.wfpocutil.core.wf.SendZIPtoWorkfront;

import io.wcm.testing.mock.aem.MockExternalizer;
import io.wcm.testing.mock.aem.junit5.AemContext;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Function;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.apache.sling.engine.SlingRequestProcessor;
import org.apache.sling.testing.mock.sling.MockSling;
import org.apache.sling.testing.mock.sling.ResourceResolverType;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletRequest;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletResponse;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The AEM stand-in host. AEM itself can't be had here, so this plain host does its part for the
 * bundle: it builds a wcm.io AEM Mocks context on the JCR mock repository, registers stand-ins
 * for the AEM services that no served package provides, registers the bundle's nine components
 * the way OSGi DS does, loads content and serves the servlets over HTTP on 127.0.0.1. Any other
 * path is answered by the SlingRequestProcessor stand-in.
 * Arguments: REPO_PATH=FILE, each loaded before serving.
 */
public class AemHost {
    private static final Logger log = LoggerFactory.getLogger(AemHost.class);

    final AemContext context = new HostContext();
    private final Map<String, Servlet> servlets = new HashMap<>();
    private final RequestResponseFactory requestResponseFactory = RequestResponseFactoryStandIn.create();

    public static void main(String[] args) throws Exception {
        String port = System.getProperty("aem.port", StringUtils.defaultIfBlank(System.getenv("AEM_PORT"), "4502"));
        new AemHost(args).serve(Integer.parseInt(port));
    }

    public AemHost(String... contentArgs) throws Exception {
        registerStandIns();
        registerComponents();
        loadContent(contentArgs);
    }

    private void registerStandIns() {
        context.registerService(RequestResponseFactory.class, requestResponseFactory);
        context.registerService(SlingRequestProcessor.class, new SlingRequestProcessorStandIn());
        context.registerService(Replicator.class, ReplicatorStandIn.create());
        context.registerService(ContentFragmentManager.class, ContentFragmentManagerStandIn.create());
        MockExternalizer externalizer = (MockExternalizer) context.getService(Externalizer.class);
        // The preview domain is mapped to one fixed address here, whereas in AEM it comes from the
        // Externalizer's OSGi configuration.
        externalizer.setMapping("preview", "http://localhost:4503");
        context.registerAdapter(ResourceResolver.class, Externalizer.class, externalizer);
        WorkflowEngineStandIn workflowEngine = new WorkflowEngineStandIn(context.bundleContext());
        context.registerAdapter(ResourceResolver.class, WorkflowSession.class,
                (Function<ResourceResolver, WorkflowSession>) workflowEngine::session);
        context.registerAdapter(ResourceResolver.class, RolloutConfigManager.class,
                (Function<ResourceResolver, RolloutConfigManager>) RolloutConfigManagerStandIn::create);
        context.registerAdapter(ResourceResolver.class, LiveRelationshipManager.class, LiveRelationshipManagerStandIn.create());
        context.registerAdapter(Resource.class, FragmentTemplate.class, (Function<Resource, FragmentTemplate>) FragmentTemplateStandIn::adapt);
    }

    private void registerComponents() throws Exception {
        context.registerInjectActivateService(new ContentManipulatorImpl());
        context.registerInjectActivateService(new HTMLtoZIPImpl());
        context.registerInjectActivateService(new ContentAPI());
        context.registerInjectActivateService(new FusionTest());
        context.registerInjectActivateService(new UpdateStatus());
        context.registerInjectActivateService(new SendJson());
        context.registerInjectActivateService(new PublishToPreview());
        context.registerInjectActivateService(new SendPreviewToWorkfront());
        context.registerInjectActivateService(new SendZIPtoWorkfront());
        // a path servlet serves every method, or with sling.servlet.paths.strict only its sling.servlet.methods
        for (ServiceReference<Servlet> ref : context.bundleContext().getServiceReferences(Servlet.class, null)) {
            boolean strict = PropertiesUtil.toBoolean(ref.getProperty("sling.servlet.paths.strict"), false);
            // A servlet that is not strict is keyed by its path alone, so it answers every method.
            // A strict one is keyed by method plus path, as in "POST/bin/x", for each of its
            // methods.
            String[] methods = strict ? PropertiesUtil.toStringArray(ref.getProperty("sling.servlet.methods"), new String[] {""}) : new String[] {""};
            for (String path : PropertiesUtil.toStringArray(ref.getProperty("sling.servlet.paths"), new String[0])) {
                for (String method : methods) {
                    servlets.put(method + path, context.bundleContext().getService(ref));
                }
            }
        }
    }

    // the host's own content, the project's own content, then each REPO_PATH=FILE argument
    private void loadContent(String... contentArgs) throws IOException {
        String root = System.getProperty("aem.host.root", ".");
        context.load().json(root + "/stubs/content/libs.json", "/libs");
        context.load().binaryFile(root + "/src/main/content/jcr_root/content/pdfservcs/_jcr_content/cftemplate.html",
                "/content/pdfservcs/jcr:content/cftemplate.html", "text/html");
        for (String arg : contentArgs) {
            String repoPath = StringUtils.substringBefore(arg, "=");
            String file = StringUtils.substringAfter(arg, "=");
            if (file.endsWith(".json")) {
                context.load().json(file, repoPath);
            } else if (repoPath.startsWith("/content/dam/")) {
                try (InputStream in = new FileInputStream(file)) {
                    String mimeType = StringUtils.defaultIfBlank(URLConnection.guessContentTypeFromName(file), "application/octet-stream");
                    context.assetManager().createAsset(repoPath, in, mimeType, true);
                }
            } else {
                context.load().binaryFile(file, repoPath);
            }
            log.info("loaded " + file + " at " + repoPath);
        }
    }

    public HttpServer serve(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // AEM Mocks keeps its adapters per thread: each worker thread joins the host's context
        server.setExecutor(Executors.newFixedThreadPool(8, task -> new Thread(() -> {
            MockSling.setAdapterManagerBundleContext(context.bundleContext());
            task.run();
        })));
        server.createContext("/", this::handle);
        server.start();
        log.info("AEM stand-in host listening on http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String contentType = StringUtils.defaultString(exchange.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = exchange.getRequestBody().readAllBytes();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        HttpServletResponse response;
        try {
            // The request path must equal a registered path exactly, and no authentication is
            // checked. Unlike Sling, no resource is resolved and no selectors, extension or suffix
            // are split off, so a request for /bin/x.json does not reach a servlet at /bin/x.
            Servlet servlet = servlets.getOrDefault(path, servlets.get(method + path));
            if (servlet != null) {
                MockSlingHttpServletResponse servletResponse = new MockSlingHttpServletResponse();
                servlet.service(request(method, exchange.getRequestURI().getRawQuery(), contentType, body), servletResponse);
                out.write(servletResponse.getOutput());
                response = servletResponse;
            } else {
                response = requestResponseFactory.createResponse(out);
                context.getService(SlingRequestProcessor.class)
                        .processRequest(requestResponseFactory.createRequest(method, path), response, context.resourceResolver());
            }
        } catch (Exception e) {
            log.error("Error!", e);
            // Any failure becomes a 500 whose body is the exception's string form, rather than
            // AEM's error handler page.
            response = new MockSlingHttpServletResponse();
            response.setStatus(500);
            out.reset();
            out.write(String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        log.info(method + " " + exchange.getRequestURI() + " -> " + response.getStatus());
        if (response.getContentType() != null) {
            exchange.getResponseHeaders().set("Content-Type", response.getContentType());
        }
        exchange.sendResponseHeaders(response.getStatus(), out.size() == 0 ? -1 : out.size());
        exchange.getResponseBody().write(out.toByteArray());
        exchange.close();
    }

    // the servlet request: method, query and form parameters, multipart parts, and the body
    private MockSlingHttpServletRequest request(String method, String query, String contentType, byte[] body) throws Exception {
        // Every request runs with the context's single resource resolver, whoever calls. AEM
        // instead gives each request the resolver of its authenticated user.
        MockSlingHttpServletRequest request = new MockSlingHttpServletRequest(context.resourceResolver(), context.bundleContext());
        request.setMethod(method);
        if (query != null) {
            request.setQueryString(query);
        }
        if (contentType.startsWith("application/x-www-form-urlencoded")) {
            addParameters(request, new String(body, StandardCharsets.UTF_8));
        } else if (contentType.startsWith("multipart/form-data")) {
            for (FileItem part : new FileUpload(new DiskFileItemFactory()).parseRequest(multipart(contentType, body))) {
                if (part.isFormField()) {
                    request.addRequestParameter(part.getFieldName(), part.getString("UTF-8"));
                } else {
                    request.addRequestParameter(part.getFieldName(), part.get(), part.getContentType(), part.getName());
                }
            }
        }
        if (!contentType.isEmpty()) {
            request.setContentType(contentType);
        }
        request.setContent(body);
        return request;
    }

    private static void addParameters(MockSlingHttpServletRequest request, String form) throws UnsupportedEncodingException {
        for (String pair : StringUtils.split(form, '&')) {
            request.addRequestParameter(URLDecoder.decode(StringUtils.substringBefore(pair, "="), "UTF-8"),
                    URLDecoder.decode(StringUtils.substringAfter(pair, "="), "UTF-8"));
        }
    }

    private static RequestContext multipart(String contentType, byte[] body) {
        return new RequestContext() {
            @Override
            public String getCharacterEncoding() {
                return "UTF-8";
            }

            @Override
            public String getContentType() {
                return contentType;
            }

            @Override
            public int getContentLength() {
                return body.length;
            }

            @Override
            public InputStream getInputStream() {
                return new java.io.ByteArrayInputStream(body);
            }
        };
    }

    // an AEM Mocks context on the JCR mock repository, set up outside JUnit
    private static final class HostContext extends AemContext {
        HostContext() {
            super(ResourceResolverType.JCR_MOCK);
            setUpContext();
        }
    }
}
