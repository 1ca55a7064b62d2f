package com.calnero.play;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * What to play: the address, the request headers and whether an m3u8 address goes through the
 * local proxy.
 */
public class JZDataSource {
    public static final String URL_KEY_DEFAULT = "URL_KEY_DEFAULT";
    /**
     * When not empty, these options replace JZMediaIjk's defaults.
     */
    public static List<IjkOption> IJK_OPTIONS = new ArrayList<>();

    /**
     * Insertion-ordered; the constructor's address sits under URL_KEY_DEFAULT, which getCurrentUrl
     * reads.
     */
    public LinkedHashMap<String, String> urlsMap = new LinkedHashMap<>();
    public HashMap<String, String> headerMap = new HashMap<>();
    public boolean mLocalProxyEnable = false;

    public JZDataSource(String url) {
        urlsMap.put(URL_KEY_DEFAULT, url);
    }

    /**
     * Null when the constructor was given null or the entry was removed.
     */
    public String getCurrentUrl() {
        return urlsMap.get(URL_KEY_DEFAULT);
    }
}
