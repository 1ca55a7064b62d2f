/*
 * Parses one proxied GET request from the player: it reads header lines up to the blank line,
 * keeps the request target and, for playlist requests, stores the player's headers under the
 * request's URL hash so later upstream fetches can replay them. Static helpers build proxy URLs
 * that carry the upstream address Base64-encoded in the source parameter. Instance helpers resolve
 * playlist entries against the current request's scheme, host and path.
 */
package com.video.code.http;

import com.video.code.entity.VideoConfigure;
import com.video.code.http.cach.HttpCach;
import com.video.code.serve.VideoServer;
import com.video.code.util.Base64Util;
import com.video.code.util.StringUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class HttpRequest implements Cloneable {

    private VideoConfigure videoConfigure;

    /**
     * Static map shared by all requests; the shown code only adds entries, keyed by a playlist
     * request's urlMd5.
     */
    private static Map<String, HashMap<String, String>> HEADERS_MAP = new HashMap();


    public VideoConfigure getVideoConfigure() {
        return videoConfigure;
    }

    /**
     * Returns the cache file for a segment request that carries a source, or null otherwise; the
     * returned file may not exist yet.
     */
    public static File getCach(String url) throws Exception {
        if (url.contains("&source")) {
            VideoConfigure conf = new VideoConfigure(url, null);
            if (conf.isTs()) {
                return HttpCach.getFile(conf.getFileName());
            }
        }
        return null;
    }

    public HttpRequest(BufferedReader br, BufferedOutputStream outputStream) throws Exception {
        /*  无论何时，请求前面都带   GET    最后都带   HTTP/1.1   */
        String get = null;
        String line = null;
        HashMap<String, String> headersMap = new HashMap<String, String>();
        while (true) {
            // A line of zero or one character, such as a lone CR, ends the header block.
            if ((line = br.readLine()).length() <= 1) {
                break;
            }
            // A Host header naming the loopback address is dropped so it is not sent upstream.
            if (StringUtils.isEmpty(line) || (line.startsWith("Host:") && line.contains("127.0.0.1"))) {
                continue;
            }
            if (line.startsWith("GET")) {
                get = StringUtils.subString(line, "GET", "HTTP/1").trim();
                continue;
            }
            // Headers are collected only for playlist requests; the GET line must come before any
            // header, because get is read here.
            if (!get.contains("suffix=.m3u8")||!line.contains(":")) {
                continue;
            }
            String k, v;
            // Splits at the first colon, so "Host: a:8080" gives key Host and value a:8080.
            k = line.substring(0, line.indexOf(":")).trim();
            v = line.substring(line.indexOf(":") + 1).trim();
            if (StringUtils.isEmpty(k) || StringUtils.isEmpty(v)) {
                continue;
            }
            headersMap.put(k, v);
        }
        videoConfigure = new VideoConfigure(get, outputStream);
        // Segment requests skip this; segment URLs built by getProxyRelativelyPath carry the
        // playlist's hash in xy instead.
        if (!videoConfigure.isTs()) {
            HEADERS_MAP.put(videoConfigure.getUrlMd5(), headersMap);
            videoConfigure.setXyMd5(videoConfigure.getUrlMd5());
        }
    }

    public static HashMap<String, String> getHeaders(String urlMd5) {
        return HEADERS_MAP.get(urlMd5);
    }

    /**
     * Returns the text after "&source=", or the whole chunk when nothing follows it.
     */
    public static String parsesSource(String chunk) {
        String s;
        if (StringUtils.isEmpty((s = StringUtils.subString(chunk, "&source=").trim()))) {
            return chunk;
        }
        return s;
    }

    public static VideoConfigure parseUrl(String url) throws Exception {
        return new VideoConfigure(url, null);
    }

    /**
     * Starts the agent and the local server as side effects, then returns a loopback playlist URL
     * on the server's current port.
     */
    public static String getProxyUrl(String url) {
        HttpConnection.startTheAgent();
        VideoServer.init();
        return "http://" + "127.0.0.1" + ":" + VideoServer.curPort + "/api" + "?suffix=.m3u8&source=" + Base64Util.encode(url.getBytes());
    }

    /**
     * The index parameter is left out when index is null.
     */
    public static String getProxyRelativelyPath(String url, String suffix, Integer index, String xy) {
        return "/api" + "?suffix=" + suffix + (index == null ? "" : "&index=" + index) + "&xy=" + xy + "&source=" + Base64Util.encode(url.getBytes());
    }

    public String getKeyUrl(String keyStr) {
        if (keyStr.trim().startsWith("http")) {
            return keyStr.trim();
        }
        if (keyStr.trim().startsWith("//")) {
            return (videoConfigure.isHttps() ? "https:" : "http:") + keyStr.trim();
        }
        if (keyStr.trim().startsWith("/")) {
            return (videoConfigure.isHttps() ? "https://" : "http://") + videoConfigure.getHost() + keyStr.trim();
        }
        return videoConfigure.getPath() + "/" + keyStr.trim();
    }

    public String getTsUrl(String tsStr) {
        return getKeyUrl(tsStr);
    }

    public String getM3U8Url(String m3u8String) {
        return getKeyUrl(m3u8String);
    }

    /**
     * Any line not starting with '#' counts, including a blank line, since its trimmed form is
     * empty.
     */
    public static boolean isUrl(String chunk) {
        if (chunk.trim().startsWith("http")) {
            return true;
        }
        if (chunk.trim().startsWith("/")) {
            return true;
        }
        return !chunk.trim().startsWith("#");
    }
}
