/*
 * Builds a bare request and response for content sync, and most servlet methods on them throw
 * here.
 */
package com.syrorio.wfpocutil.host;

import com.day.cq.contentsync.handler.util.RequestResponseFactory;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for AEM's RequestResponseFactory (content sync): createRequest gives a request for a
 * path, createResponse a response whose output stream writes into the given stream and which
 * keeps its status and content type. Only the members that the bundle and the host call are here.
 */
class RequestResponseFactoryStandIn {

    static RequestResponseFactory create() {
        return Proxies.of(RequestResponseFactory.class, (method, args) -> {
            switch (method) {
                case "createRequest":
                    return request((String) args[0], (String) args[1]);
                case "createResponse":
                    return response((OutputStream) args[0]);
                default:
                    throw Proxies.unsupported(method);
            }
        });
    }

    /**
     * Any request method besides getMethod, getRequestURI and the attribute calls, such as
     * getParameter or getHeader, throws here, while a servlet request answers them.
     */
    private static HttpServletRequest request(String httpMethod, String url) {
        Map<String, Object> attributes = new HashMap<>();
        return Proxies.of(HttpServletRequest.class, (method, args) -> {
            switch (method) {
                case "getMethod":
                    return httpMethod;
                case "getRequestURI":
                    return url;
                case "setAttribute":
                    return attributes.put((String) args[0], args[1]);
                case "getAttribute":
                    return attributes.get(args[0]);
                case "removeAttribute":
                    return attributes.remove(args[0]);
                default:
                    throw Proxies.unsupported(method);
            }
        });
    }

    private static HttpServletResponse response(OutputStream out) {
        ServletOutputStream stream = new ServletOutputStream() {
            @Override
            public void write(int b) throws java.io.IOException {
                out.write(b);
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setWriteListener(WriteListener writeListener) {
            }
        };
        Map<String, Object> state = new HashMap<>();
        state.put("status", 200);
        // Headers, getWriter, sendError and the other response methods throw here, whereas a
        // servlet response implements them.
        return Proxies.of(HttpServletResponse.class, (method, args) -> {
            switch (method) {
                case "getOutputStream":
                    return stream;
                case "setStatus":
                    return state.put("status", args[0]);
                case "getStatus":
                    return state.get("status");
                case "setContentType":
                    return state.put("contentType", args[0]);
                case "getContentType":
                    return state.get("contentType");
                default:
                    throw Proxies.unsupported(method);
            }
        });
    }
}
