/*
 * Mutable description of one request: the URL and body are fixed by the constructor, the method
 * defaults to POST, and the empty header map can be replaced.
 */
package com.sydalix.unicorn.cmdengin;

import java.util.HashMap;
import java.util.Map;

/**
 * The API path and JSON body of a command. Over TCP and USB only the two are sent; over HTTP the
 * method and header are used as well.
 */
public class Request {
    private String mUrl;
    private String mBody;
    private String mMethod = "POST";
    private Map<String, String> mHeader = new HashMap<>();

    public Request(String url, String body) {
        mUrl = url;
        mBody = body;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getBody() {
        return mBody;
    }

    public void setMethod(String method) {
        mMethod = method;
    }

    public String getMethod() {
        return mMethod;
    }

    public void setHeader(Map<String, String> header) {
        // Stores the given map itself, not a copy, so later changes by the caller show here; a
        // null map makes getHeader return null.
        mHeader = header;
    }

    public Map<String, String> getHeader() {
        return mHeader;
    }

    @Override
    public String toString() {
        return mMethod + " " + mUrl + " " + mBody;
    }
}
