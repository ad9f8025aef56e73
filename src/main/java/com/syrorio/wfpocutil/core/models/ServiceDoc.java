/*
 * Carries a document's bytes, content type and location between methods, with no checks or
 * defaults; all three fields start as null.
 */
package com.syrorio.wfpocutil.core.models;

/**
 * A document handed to a service: its bytes, their content type and where it goes.
 */
public class ServiceDoc {

    private byte[] content;
    private String contentType;
    private String location;

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        // Keeps the caller's array itself, not a copy, so later changes to that array show here.
        this.content = content;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
