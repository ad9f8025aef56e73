/*
 * Starts the host on a free port, plus a second HttpServer, the receiver, that queues the body of
 * every request it gets. Tests call the host over HTTP with send, get and contentApi, point
 * workflow steps at receiverUrl, and take what the steps posted with nextPost. resource and props
 * read the repository directly through the host's resolver.
 */
package com.syrorio.wfpocutil.host;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ValueMap;

/**
 * The AEM stand-in host started in-process on a free port for the tests, with a receiver that
 * keeps what the workflow steps post to it.
 */
class HostFixture {
    final AemHost host;
    final String base;
    final String receiverUrl;
    /**
     * The queue is unbounded, so no post is lost while no test is reading; nextPost takes them
     * oldest first.
     */
    private final BlockingQueue<String> posts = new LinkedBlockingQueue<>();

    HostFixture(String... content) throws Exception {
        host = new AemHost(content);
        base = "http://127.0.0.1:" + host.serve(0).getAddress().getPort();
        HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/", exchange -> {
            // ISO-8859-1 maps every byte to one char, so binary parts such as a zip can be turned
            // back into the same bytes.
            posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        receiver.start();
        receiverUrl = "http://127.0.0.1:" + receiver.getAddress().getPort() + "/fusion";
    }

    String send(String method, String path, String contentType, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
                .method(method, HttpRequest.BodyPublishers.ofString(body));
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }
        // The body comes back whatever the status code, so tests judge answers by their content.
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    String get(String path) throws Exception {
        return send("GET", path, null, "");
    }

    // ContentAPI's answer to the given instructions, written with ' for "
    String contentApi(String... instructions) throws Exception {
        String body = "{'instructions':[" + String.join(",", instructions) + "]}";
        // Every ' becomes ", so values inside instructions cannot contain an apostrophe.
        return send("POST", "/bin/poc/contentapi", "application/json", body.replace('\'', '"'));
    }

    // the next body posted to the receiver
    String nextPost() throws InterruptedException {
        // Waits up to 20 s and then returns null, so a missing post fails the test instead of
        // hanging it.
        return posts.poll(20, TimeUnit.SECONDS);
    }

    Resource resource(String path) {
        return host.context.resourceResolver().getResource(path);
    }

    ValueMap props(String path) {
        // Throws when nothing is at path, which some tests rely on as a check that a node exists.
        return resource(path).getValueMap();
    }
}
