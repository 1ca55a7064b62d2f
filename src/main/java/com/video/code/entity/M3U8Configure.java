/*
 * Holds one variant entry of a master playlist: its raw text chunk, an optional URL and the peak
 * bandwidth read from the chunk's BANDWIDTH attribute.
 */
package com.video.code.entity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class M3U8Configure {
    private long bandwidth=0;
    private String url, chunk;
    // The lookbehind keeps AVERAGE-BANDWIDTH out, so the peak BANDWIDTH is the one read.
    private static final String regex = "(?<!-)BANDWIDTH=(\\d{1,})";

    public M3U8Configure(String chunk) {
        this.chunk = chunk;
        // Upper-casing lets a lower-case attribute name still match the upper-case pattern.
        String upperChunk = chunk.toUpperCase();
        bandwidth = Long.valueOf(getMatcher(regex, upperChunk));
    }

    public M3U8Configure(String chunk, String url) {
        String upperChunk = chunk.toUpperCase();
        String bandwidth = getMatcher(regex, upperChunk);
        this.chunk = chunk;
        this.url = url;
        this.bandwidth = Long.valueOf(bandwidth);
    }
    /**
     * Returns the last match's digits, or an empty string when nothing matches, in which case the
     * constructors' Long.valueOf throws NumberFormatException.
     */
    private String getMatcher(String regex, String text) {
        Pattern pat = Pattern.compile(regex);
        Matcher mat = pat.matcher(text);
        String name = "";
        while (mat.find()) {
            name = mat.group(1);
        }
        return name;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getBandwidth() {
        return bandwidth;
    }

    public String getChunk() {
        return chunk;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return chunk+"\n"+url;
    }
}
