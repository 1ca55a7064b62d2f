package com.video.code.entity;

import com.video.code.util.Base64Util;
import com.video.code.util.StringUtils;

import java.io.BufferedOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * One proxy address, "/api?suffix=..&index=..&xy=..&source=<base64>", alone or after
 * "http://127.0.0.1:port". The source is the last parameter, so its base64 is read to the end.
 */
public class VideoConfigure {
    private String source, suffix, urlMd5, xyMd5;

    // The output stream is the client's; nothing here writes to it.
    public VideoConfigure(String url, BufferedOutputStream out) throws Exception {
        source = new String(Base64Util.decode(StringUtils.subString(url, "&source=")), "UTF-8");
        suffix = StringUtils.subString(url, "suffix=", "&");
        xyMd5 = StringUtils.subString(url, "&xy=", "&");
        byte[] md5 = MessageDigest.getInstance("MD5").digest(source.getBytes("UTF-8"));
        urlMd5 = String.format("%032x", new BigInteger(1, md5));
    }

    public String getSource() {
        return source;
    }

    /** Everything but a playlist (segments, keys) is served as a cached file. */
    public boolean isTs() {
        return !".m3u8".equals(suffix);
    }

    public String getUrlMd5() {
        return urlMd5;
    }

    public String getFileName() {
        return urlMd5 + suffix;
    }

    /** The key under which the playlist request stored the player's headers. */
    public String getXyMd5() {
        return xyMd5;
    }

    public void setXyMd5(String xyMd5) {
        this.xyMd5 = xyMd5;
    }

    public boolean isHttps() {
        return source.startsWith("https");
    }

    /** Host with its port, if the source names one. */
    public String getHost() {
        return StringUtils.subString(source, "//", "/");
    }

    /** The source's folder without the query and without a trailing '/'. */
    public String getPath() {
        String path = source.split("\\?")[0];
        return path.substring(0, path.lastIndexOf('/'));
    }
}
