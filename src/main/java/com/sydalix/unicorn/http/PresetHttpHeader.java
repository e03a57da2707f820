package com.sydalix.unicorn.http;

import java.util.HashMap;
import java.util.Map;

/**
 * HTTP headers sent with the camera's JSON commands.
 */
public class PresetHttpHeader {

    private PresetHttpHeader() {
    }

    /**
     * A new map each call, so a request may add its own entries.
     */
    public static Map<String, String> getCommonMsgHeader() {
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json;charset=utf-8");
        header.put("Accept", "application/json");
        header.put("X-XSRF-Protected", "1");
        return header;
    }
}
