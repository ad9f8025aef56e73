/*
 * Checks that callPostFields returns normally on a 204 answer with no body. It posts to a local
 * HttpServer on a free port that counts the requests it receives.
 */
package com.syrorio.wfpocutil.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class RESTAPITest {

    @Test
    void acceptsAnAnswerWithoutBody() throws Exception {
        AtomicInteger received = new AtomicInteger();
        HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/", exchange -> {
            received.incrementAndGet();
            // The body is read before answering so the client is not cut off mid-upload; length -1
            // on the next line means the answer has no body.
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        receiver.start();
        try {
            HashMap<String, Object> fields = new HashMap<>();
            fields.put("itemName", "home");
            RESTAPI.callPostFields("http://127.0.0.1:" + receiver.getAddress().getPort() + "/fusion", new HashMap<>(), fields);
        } finally {
            receiver.stop(0);
        }
        // callPostFields is synchronous, so exactly one request has been counted by the time it
        // returns.
        assertEquals(1, received.get());
    }
}
