/*
 * Sends one multipart POST per call and only logs the outcome. The headers map is copied onto the
 * request, each field becomes one part, and the response status is written to the log.
 */
package com.syrorio.wfpocutil.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calls to outside REST endpoints.
 */
public class RESTAPI {
    private static final Logger log = LoggerFactory.getLogger(RESTAPI.class);

    /**
     * POSTs the fields as multipart/form-data: a String as a text part, a byte[] as a file part
     * named after its field.
     */
    public static void callPostFields(String url, HashMap<String, String> headers, HashMap<String, Object> fields){
        HttpPost post = new HttpPost(url);
        for(String key : headers.keySet()){
            post.setHeader(key, headers.get(key));
        }
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        for(String key : fields.keySet()){
            Object value = fields.get(key);
            if(value instanceof byte[]){
                // The field name doubles as the file name, so a byte[] under "zipBinary" arrives
                // with filename="zipBinary".
                builder.addBinaryBody(key, (byte[]) value, ContentType.APPLICATION_OCTET_STREAM, key);
            }else{
                builder.addTextBody(key, value.toString(), ContentType.create("text/plain", StandardCharsets.UTF_8));
            }
        }
        post.setEntity(builder.build());
        // A new client is opened and closed for each call. Any status, 4xx and 5xx included, and
        // any IOException end up only in the log, so the caller gets no sign of whether the post
        // got through.
        try(CloseableHttpClient client = HttpClients.createDefault();
            CloseableHttpResponse response = client.execute(post)){
            log.info("POST to "+url+" answered "+response.getStatusLine().getStatusCode());
        }catch(IOException e){
            log.error("Error!", e);
        }
    }
}
