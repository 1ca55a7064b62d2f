/*
 * Runs an origin HttpServer on a free local port whose responses come from bodies, counting hits
 * and recording the X-Token and Referer it receives for each path. Each test turns an origin
 * address into a proxy address with HttpRequest.getProxyUrl, then fetches it over HTTP as a player
 * would, along with the rewritten lines. The assertions check the text the player got and what
 * reached the origin: resolved sources, cache reuse, live refetching, variant choice, header
 * forwarding, error reports and shutdown.
 */
package com.video.code.serve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.video.code.entity.UrlConfigure;
import com.video.code.entity.VideoConfigure;
import com.video.code.http.HttpConnection;
import com.video.code.http.HttpRequest;
import com.video.code.http.HttpRequestCallback;
import com.video.code.http.cach.HttpCach;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The proxy as a player uses it, against an origin server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class VideoServerTest {
    private HttpServer origin;
    private final Map<String, String> bodies = new ConcurrentHashMap<>();
    /**
     * Counts requests per origin path; a path absent from this map was never requested.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /**
     * Records X-Token and Referer as the origin saw them, joined by a comma; an absent header
     * shows as null.
     */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    @Before
    public void startOrigin() throws IOException {
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String path = ex.getRequestURI().getPath();
                hits.merge(path, 1, Integer::sum);
                tokens.put(path, ex.getRequestHeaders().getFirst("X-Token") + "," + ex.getRequestHeaders().getFirst("Referer"));
                byte[] body = bodies.containsKey(path) ? bodies.get(path).getBytes() : null;
                // With no body the origin answers 404 with length -1, meaning no body is sent.
                ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) ex.getResponseBody().write(body);
                ex.close();
            }
        });
        origin.start();
    }

    @After
    public void stopOrigin() {
        // The callback is cleared so that a later test does not report into this test's set.
        VideoServer.setHttpRequestCallback(null);
        origin.stop(0);
    }

    private String origin(String path) {
        return "http://127.0.0.1:" + origin.getAddress().getPort() + path;
    }

    /** A proxy address, absolute or /api?..., fetched as a player would; null when it fails. */
    private static String fetch(String url, String... headers) {
        try {
            // Relative /api paths, as the rewritten playlist carries them, are sent to the proxy's
            // current port.
            HttpURLConnection c = (HttpURLConnection) new URL(url.startsWith("/") ? "http://127.0.0.1:" + VideoServer.curPort + url : url).openConnection();
            // Extra headers come as name, value pairs.
            for (int i = 0; i < headers.length; i += 2) c.setRequestProperty(headers[i], headers[i + 1]);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                for (int b; (b = in.read()) != -1; ) out.write(b);
            }
            return out.toString();
        } catch (IOException e) {
            // getInputStream throws on an error status such as 404, so failed requests also give
            // null.
            return null;
        }
    }

    /** The files this process has open, by canonical path. */
    private static Set<String> openFiles() throws IOException {
        Set<String> paths = new HashSet<>();
        // Each entry in /proc/self/fd is a link to an open file, and the canonical path resolves
        // it to that file.
        for (File fd : new File("/proc/self/fd").listFiles()) paths.add(fd.getCanonicalPath());
        return paths;
    }

    private static String source(String proxyPath) throws Exception {
        // Decodes the origin address carried in a proxy path.
        return new VideoConfigure(proxyPath, null).getSource();
    }

    @Test
    public void playerGetsRewrittenPlaylistAndCachedSegments() throws Exception {
        bodies.put("/vod/index.m3u8", "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n#EXTINF:4,\nseg0.ts\n#EXTINF:4,第二集\n/abs/seg1.ts\n#EXT-X-ENDLIST\n");
        bodies.put("/vod/seg0.ts", "SEGMENT-0");
        bodies.put("/vod/key.bin", "KEY");
        String proxy = HttpRequest.getProxyUrl(origin("/vod/index.m3u8"));
        // The proxy address points at the local port and carries the source as a query parameter.
        assertTrue(proxy.startsWith("http://127.0.0.1:" + VideoServer.curPort + "/api?suffix=.m3u8&source="));

        String[] lines = fetch(proxy).split("\n");
        // the whole text arrives, though a title takes more bytes than characters
        assertEquals(7, lines.length);
        assertEquals("#EXT-X-ENDLIST", lines[6]);
        // The key URI becomes a proxy path with suffix .key, and each segment becomes a path with
        // suffix .ts and its running index.
        assertTrue(lines[1].startsWith("#EXT-X-KEY:METHOD=AES-128,URI=\"/api?suffix=.key&xy="));
        String key = lines[1].split("\"")[1];
        assertEquals(origin("/vod/key.bin"), source(key));
        assertTrue(lines[3].startsWith("/api?suffix=.ts&index=0&xy="));
        // seg0.ts resolves against the playlist's directory, while /abs/seg1.ts resolves against
        // the origin's root.
        assertEquals(origin("/vod/seg0.ts"), source(lines[3]));
        assertTrue(lines[5].startsWith("/api?suffix=.ts&index=1&xy="));
        assertEquals(origin("/abs/seg1.ts"), source(lines[5]));
        assertEquals("KEY", fetch(key));

        assertEquals("SEGMENT-0", fetch(lines[3]));
        // The cache file is located by the file name that the segment's proxy path parses to.
        File cached = HttpCach.getFile(new VideoConfigure(lines[3], null).getFileName());
        // the download becomes the cache file just after the player has its bytes
        for (int i = 0; i < 100 && !cached.exists(); i++) Thread.sleep(50);
        assertTrue(cached.exists());
        assertEquals("SEGMENT-0", fetch(lines[3]));
        // The second fetch came from the cache, so the origin saw the segment only once.
        assertEquals(1, (int) hits.get("/vod/seg0.ts"));
        // serving from the cache leaves no file open (Linux lists a process's open files here);
        // the player has its bytes once they are flushed, so the proxy may still be closing
        String path = cached.getCanonicalPath();
        for (int i = 0; i < 100 && openFiles().contains(path); i++) Thread.sleep(50);
        assertFalse(openFiles().contains(path));
    }

    @Test
    public void livePlaylistIsFetchedEachTimeAndVodOnce() {
        bodies.put("/live/index.m3u8", "#EXTM3U\n#EXTINF:2,\nlive0.ts\n");
        bodies.put("/vod2/index.m3u8", "#EXTM3U\n#EXTINF:2,\nvod0.ts\n#EXT-X-ENDLIST\n");
        String live = HttpRequest.getProxyUrl(origin("/live/index.m3u8"));
        // Without ENDLIST the playlist counts as live, and each fetch goes back to the origin,
        // giving two hits.
        assertTrue(fetch(live).contains("/api?suffix=.ts"));
        assertTrue(HttpConnection.isLivestreaming());
        assertTrue(fetch(live).contains("/api?suffix=.ts"));
        assertEquals(2, (int) hits.get("/live/index.m3u8"));

        String vod = HttpRequest.getProxyUrl(origin("/vod2/index.m3u8"));
        // With ENDLIST, the second fetch returns the same text without a new origin hit, and the
        // live flag turns off.
        assertEquals(fetch(vod), fetch(vod));
        assertFalse(HttpConnection.isLivestreaming());
        assertEquals(1, (int) hits.get("/vod2/index.m3u8"));
    }

    @Test
    public void masterPlaylistKeepsHighestBandwidthVariant() throws Exception {
        // the peak BANDWIDTH decides, not AVERAGE-BANDWIDTH
        bodies.put("/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nlow/index.m3u8\n"
                + "#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=2400000,AVERAGE-BANDWIDTH=600000\nhigh/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=1200000,AVERAGE-BANDWIDTH=1100000\nmid/index.m3u8\n");
        bodies.put("/high/index.m3u8", "#EXTM3U\n#EXTINF:2,\nh0.ts\n#EXT-X-ENDLIST\n");
        String[] lines = fetch(HttpRequest.getProxyUrl(origin("/master.m3u8"))).split("\n");
        // Only the header, the chosen STREAM-INF line kept as it was, and the rewritten variant
        // address remain.
        assertEquals(3, lines.length);
        assertEquals("#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=2400000,AVERAGE-BANDWIDTH=600000", lines[1]);
        assertTrue(lines[2].startsWith("/api?suffix=.m3u8&xy="));
        assertEquals(origin("/high/index.m3u8"), source(lines[2]));
        String variant = fetch(lines[2]);
        // The variant, fetched through the proxy, resolves its segment against the variant's own
        // directory.
        assertEquals(origin("/high/h0.ts"), source(variant.split("\n")[2]));
    }

    @Test
    public void playerHeadersReachOriginForPlaylistAndSegments() {
        bodies.put("/hdr/index.m3u8", "#EXTM3U\n#EXTINF:2,\ns.ts\n#EXT-X-ENDLIST\n");
        bodies.put("/hdr/s.ts", "S");
        String text = fetch(HttpRequest.getProxyUrl(origin("/hdr/index.m3u8")), "X-Token", "t1", "Referer", "http://page");
        // X-Token reaches the origin for the playlist and also for the segment, though the segment
        // fetch sends no header itself; Referer reaches neither.
        assertEquals("t1,null", tokens.get("/hdr/index.m3u8"));
        assertEquals("S", fetch(text.split("\n")[2]));
        assertEquals("t1,null", tokens.get("/hdr/s.ts"));
    }

    /** Waits for a report; the JDK client retries a GET once, so each failure may come twice. */
    private static void await(Set<String> errors, String error) throws InterruptedException {
        // Polls every 50 ms for up to 100 tries, about five seconds, then fails with a message
        // listing what arrived.
        for (int i = 0; i < 100 && !errors.contains(error); i++) Thread.sleep(50);
        assertTrue(errors.toString(), errors.contains(error));
    }

    @Test
    public void originFailuresEndTheRequestAndReachOnErr() throws Exception {
        final Set<String> errors = ConcurrentHashMap.newKeySet();
        VideoServer.setHttpRequestCallback(new HttpRequestCallback() {
            @Override
            public void load(UrlConfigure urlConfigure) {
            }

            @Override
            public void OnErr(String message, boolean isPlaylist, int code) {
                errors.add(isPlaylist + ":" + code);
            }
        });
        // A 404 playlist fails the player's request and reports isPlaylist true with code 404.
        assertNull(fetch(HttpRequest.getProxyUrl(origin("/missing.m3u8"))));
        await(errors, "true:404");

        bodies.put("/gone/index.m3u8", "#EXTM3U\n#EXTINF:2,\ngone.ts\n#EXT-X-ENDLIST\n");
        String segment = fetch(HttpRequest.getProxyUrl(origin("/gone/index.m3u8"))).split("\n")[2];
        // A missing segment reports isPlaylist false with code 404.
        assertNull(fetch(segment));
        await(errors, "false:404");
        // a body without #EXTM3U fails with no http code
        bodies.put("/plain.m3u8", "not a playlist");
        assertNull(fetch(HttpRequest.getProxyUrl(origin("/plain.m3u8"))));
        await(errors, "true:-1");
        // errors is a set, so a retried failure adds no new entry, leaving three distinct reports
        // in all.
        assertEquals(3, errors.size());
    }

    @Test
    public void destroyTheAgentStopsServing() {
        bodies.put("/stop/index.m3u8", "#EXTM3U\n#EXTINF:2,\nc.ts\n#EXT-X-ENDLIST\n");
        bodies.put("/stop/c.ts", "CACHED");
        bodies.put("/stop/other.m3u8", "#EXTM3U\n");
        String segment = fetch(HttpRequest.getProxyUrl(origin("/stop/index.m3u8"))).split("\n")[2];
        assertEquals("CACHED", fetch(segment));
        String other = HttpRequest.getProxyUrl(origin("/stop/other.m3u8"));
        // After destroyTheAgent, a new proxy address fails without reaching the origin, and the
        // segment served before no longer returns its bytes.
        HttpConnection.destroyTheAgent();
        assertNull(fetch(other));
        assertNull(hits.get("/stop/other.m3u8"));
        assertNotEquals("CACHED", fetch(segment));
    }
}
