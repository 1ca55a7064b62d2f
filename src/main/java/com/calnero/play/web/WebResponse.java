package com.calnero.play.web;

import java.util.Map;

/**
 * A play address found in a page's response, with the headers to request it with.
 */
public class WebResponse {
    private final String url;
    private final Map<String, String> headers;

    public WebResponse(String url, Map<String, String> headers) {
        this.url = url;
        // The map is stored as given, so later changes to it show here.
        this.headers = headers;
    }

    public String getUrl() {
        return url;
    }
}
