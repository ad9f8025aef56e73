package com.syrorio.wfpocutil.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class RESTAPITest {

    @Test
    void postsTextFieldsAndFileParts() throws Exception {
        AtomicReference<String> received = new AtomicReference<>();
        HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/", exchange -> {
            received.set(exchange.getRequestHeaders().getFirst("X-Test") + "\n"
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        receiver.start();
        try {
            HashMap<String, String> headers = new HashMap<>();
            headers.put("X-Test", "yes");
            HashMap<String, Object> fields = new HashMap<>();
            fields.put("itemName", "home");
            fields.put("zipBinary", "ZIPBYTES".getBytes(StandardCharsets.UTF_8));
            RESTAPI.callPostFields("http://127.0.0.1:" + receiver.getAddress().getPort() + "/fusion", headers, fields);
        } finally {
            receiver.stop(0);
        }
        String body = received.get();
        assertTrue(body.startsWith("yes\n"), body);
        assertTrue(body.matches("(?s).*name=\"itemName\".*\r\n\r\nhome\r\n.*"), body);
        assertTrue(body.matches("(?s).*name=\"zipBinary\"; filename=\"zipBinary\"\r\nContent-Type: application/octet-stream.*\r\n\r\nZIPBYTES\r\n.*"), body);
    }
}
