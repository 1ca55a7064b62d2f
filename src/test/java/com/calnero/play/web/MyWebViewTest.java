/*
 * Stands up a local HttpServer as the page origin, builds a MyWebView and takes its WebViewClient
 * from the Robolectric shadow. Each test starts a sniff with loadUrls, feeds sub-requests by
 * calling shouldInterceptRequest on that client directly, and reads each onPageFinished report
 * from a queue. In these tests a sniff ends in one report: a request matching a suffix, an address
 * found in a fetched body, or the timeout.
 */
package com.calnero.play.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import com.calnero.play.util.AdBlockingUtil;
import com.e4a.runtime.parameters.BooleanReferenceParameter;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The sniffer as the host drives it; the test plays the browser that requests a page's addresses. */
@RunWith(RobolectricTestRunner.class)
public class MyWebViewTest {
    /**
     * Holds one entry per onPageFinished: the address, then a space and the Referer header when
     * headers were passed.
     */
    private final LinkedBlockingQueue<String> finished = new LinkedBlockingQueue<>();
    private final Map<String, String> pages = new HashMap<>();
    /**
     * Counts onPageStarted calls, so a test can tell whether a page load began.
     */
    private int started;
    private HttpServer server;
    private String origin;
    private MyWebView view;
    private WebViewClient client;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes a free port, which is read back into origin below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Paths not in pages get a 200 with an empty body rather than a 404.
            byte[] body = pages.getOrDefault(exchange.getRequestURI().getPath(), "").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        origin = "http://127.0.0.1:" + server.getAddress().getPort();
        AdBlockingUtil.addSuffixUrl(".m3u8");
        AdBlockingUtil.addSuffixUrl(".flv");
        // A short timeout lets the timeout test report within next()'s five-second wait.
        MyWebView.TIME_OUT = 1;
        // The static instance is cleared before a new view is built, so each test starts without
        // one.
        MyWebView.MY_WEB_VIEW = null;
        view = new MyWebView(RuntimeEnvironment.getApplication());
        // The shadow returns the client installed on the view, so the test can call its hooks
        // directly, as the browser would.
        client = shadowOf(view).getWebViewClient();
        MyWebView.setBrowserResponse(new BrowserResponse() {
            public void onPageStarted() { started++; }
            public void onProgressChanged(int progress) { }
            public void onReceivedTitle(String title) { }
            public void shouldInterceptRequest(String url, BooleanReferenceParameter isPlayUrl) { }
            public void onPageFinished(String title, String url, Map<String, String> headers) {
                finished.add(url + (headers == null ? "" : " " + headers.get("Referer")));
            }
        });
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Mimics a browser sub-request from the page: a GET, not for the main frame, with Referer set
     * to the page, which is what the second part of the report carries.
     */
    private void request(String url) {
        client.shouldInterceptRequest(view, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.singletonMap("Referer", origin + "/page"); }
        });
    }

    private String next() throws InterruptedException {
        // Waits up to five seconds and returns null if no report came.
        return finished.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void requestMatchingASuffixEndsTheSniff() throws Exception {
        MyWebView.loadUrls(origin + "/page");
        assertEquals(1, started);
        assertEquals(origin + "/page", shadowOf(view).getLastLoadedUrl());
        request(origin + "/hls/index.m3u8?t=1");
        assertEquals(origin + "/hls/index.m3u8?t=1 " + origin + "/page", next());
        // Once the sniff has reported, a second matching request adds no further report within 1.2
        // seconds.
        request(origin + "/other.m3u8");
        assertNull(finished.poll(1200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void addressInThePageHtmlIsReported() throws Exception {
        // The src is protocol-relative, with spaces around the equals sign; it is reported with
        // http: added and the page's Referer.
        pages.put("/embed", "<html>\n<video  src = \"//127.0.0.1:1/live/a.m3u8\"></video>\n</html>\n");
        MyWebView.loadUrls(origin + "/page");
        request(origin + "/embed");
        assertEquals("http://127.0.0.1:1/live/a.m3u8 " + origin + "/page", next());
    }

    @Test
    public void huyaPagesReportTheirFlvAddress() throws Exception {
        String stream = "{\"sStreamName\":\"s1\",\"sFlvUrl\":\"http://127.0.0.1:1/f\",\"sFlvUrlSuffix\":\"flv\",\"sFlvAntiCode\":\"k=1\"";
        String json = "{\"data\":[{\"gameStreamInfoList\":[" + stream + ",\"sHlsUrl\":\"h\",\"sHlsUrlSuffix\":\"m3u8\",\"sHlsAntiCode\":\"c\"}]}]}";
        pages.put("/stream", "var x = {\"stream\": \"" + Base64.encodeToString(json.getBytes(), Base64.NO_WRAP) + "\"};\n");
        pages.put("/line", "var g = {\"liveLineUrl\":\"x\",\"roomInfo\":{\"tLiveInfo\":{\"tLiveStreamInfo\":{\"vStreamInfo\":{\"value\":["
                + stream.replace("s1", "s2") + "}]}}}}}};\n");
        MyWebView.loadUrls(origin + "/page");
        request(origin + "/stream");
        assertEquals("http://127.0.0.1:1/f/s1.flv?k=1 " + origin + "/page", next());
        MyWebView.loadUrls(origin + "/page");
        request(origin + "/line");
        assertEquals("http://127.0.0.1:1/f/s2.flv?k=1 " + origin + "/page", next());
    }

    @Test
    public void timeoutReportsACandidateOrNothing() throws Exception {
        MyWebView.loadUrls(origin + "/page");
        // The glued address ends nothing at once; when the sniff times out, the inner address is
        // reported as the candidate, with no headers.
        request(origin + "/jump?to=" + origin + "/v.m3u8");
        assertEquals(origin + "/v.m3u8", next());
        MyWebView.loadUrls(origin + "/page");
        // With no request at all, the timeout reports an empty address and no headers.
        assertEquals("", next());
        request(origin + "/late.m3u8");
        assertNull(finished.poll());
    }

    @Test
    public void knownAddressIsReportedWithoutLoading() throws Exception {
        // A leading x followed by a suffix-matching address is reported at once, with no page load
        // and no onPageStarted.
        MyWebView.loadUrls("x" + origin + "/v.m3u8");
        assertEquals(origin + "/v.m3u8", next());
        assertEquals(0, started);
        assertNull(shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void jumpUrlsAreDroppedByTheClient() {
        AdBlockingUtil.addJumpUrl("/login/");
        assertTrue(client.shouldOverrideUrlLoading(view, origin + "/login/a"));
        assertTrue(client.shouldOverrideUrlLoading(view, "intent://open"));
        assertFalse(client.shouldOverrideUrlLoading(view, origin + "/next"));
    }
}
