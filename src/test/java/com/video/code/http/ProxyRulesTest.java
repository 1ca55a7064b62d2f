/*
 * Checks the address rules the proxy rests on. These include building a proxy path and parsing it
 * back, resolving key addresses against the playlist address, two string helpers, and the
 * bandwidth read from a variant line.
 */
package com.video.code.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.video.code.entity.M3U8Configure;
import com.video.code.entity.VideoConfigure;
import com.video.code.util.Base64Util;
import com.video.code.util.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.StringReader;

/** The address rules the proxy rests on. */
@RunWith(RobolectricTestRunner.class)
public class ProxyRulesTest {

    @Test
    public void keyUrlForms() throws Exception {
        String path = HttpRequest.getProxyRelativelyPath("https://127.0.0.1:8443/a/b/index.m3u8?t=1", ".m3u8", null, "x");
        // The request is built from raw request text carrying the proxy path and one header, X-A.
        HttpRequest req = new HttpRequest(new BufferedReader(new StringReader("GET " + path + " HTTP/1.1\r\nX-A: 1\r\n\r\n")), null);
        assertEquals("https://127.0.0.1:8443/a/b/k.key", req.getKeyUrl(" k.key"));
        assertEquals("https://cdn/k.key", req.getKeyUrl("//cdn/k.key"));
        assertEquals("https://127.0.0.1:8443/k.key", req.getKeyUrl("/k.key"));
        assertEquals("http://other/k.key", req.getKeyUrl("http://other/k.key "));
        // a playlist request keys the player's headers by its own hash
        assertEquals(req.getVideoConfigure().getUrlMd5(), req.getVideoConfigure().getXyMd5());
        assertEquals("1", HttpRequest.getHeaders(req.getVideoConfigure().getXyMd5()).get("X-A"));
    }

    @Test
    public void videoConfigureParsing() throws Exception {
        String source = "http://127.0.0.1/v/视频.ts?a=1&b=2";
        // The source travels Base64-encoded in the query next to suffix, index and xy; parsing
        // decodes it back with its Chinese path and query intact.
        VideoConfigure ts = new VideoConfigure("http://127.0.0.1:9/api?suffix=.ts&index=3&xy=abc&source="
                + Base64Util.encode(source.getBytes("UTF-8")), null);
        assertEquals(source, ts.getSource());
        assertTrue(ts.isTs());
        assertEquals("abc", ts.getXyMd5());
        assertEquals("5d0d32eaa14996ca1304516a694b60a2", ts.getUrlMd5());
        // The cache file name is the address digest plus the .ts suffix; host drops the scheme and
        // path, and path stops before the file name.
        assertEquals("5d0d32eaa14996ca1304516a694b60a2.ts", ts.getFileName());
        assertEquals("127.0.0.1", ts.getHost());
        assertEquals("http://127.0.0.1/v", ts.getPath());
        assertFalse(ts.isHttps());
        VideoConfigure m3u8 = HttpRequest.parseUrl(HttpRequest.getProxyRelativelyPath("http://h/x.m3u8", ".m3u8", null, "q"));
        assertFalse(m3u8.isTs());
        assertEquals("q", m3u8.getXyMd5());
    }

    @Test
    public void subStringEdges() throws Exception {
        // subString takes the text after the first start marker up to the next end marker. It
        // returns the rest when no end marker follows, and an empty string when the start marker
        // is absent.
        assertEquals("b", StringUtils.subString("/a//b/c", "//", "/"));
        assertEquals("host:1", StringUtils.subString("http://host:1", "//", "/"));
        assertEquals("", StringUtils.subString("abc", "//", "/"));
        assertEquals("abc=", StringUtils.subString("x&source=abc=", "&source="));
        assertEquals("", StringUtils.subString("x", "&source="));
        assertEquals("http://h/%E8%A7%86%E9%A2%91.m3u8", StringUtils.regxChinese("http://h/视频.m3u8"));
    }

    @Test
    public void bandwidthIsLastMatchAnyCase() {
        // BANDWIDTH=500 inside AVERAGE-BANDWIDTH matches too, but the later lowercase
        // bandwidth=900 wins.
        assertEquals(900, new M3U8Configure("#EXT-X-STREAM-INF:AVERAGE-BANDWIDTH=500,bandwidth=900", "u").getBandwidth());
    }
}
