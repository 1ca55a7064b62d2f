/*
 * Fetches playlists and media segments from upstream servers for a local proxy and writes raw HTTP
 * responses back to the player. A playlist goes getM3U8, then createConnection, then textFlow into
 * a downloading file, which is promoted to the cache only when the list is not live. A segment
 * goes through responseTs: it is served from the cache if present, otherwise streamed to the
 * client and a downloading file at once. Static state is shared by all requests: startTheAgent
 * must set startup before any connection opens, clearing it aborts copy loops at the next chunk,
 * and livestreaming keeps the last playlist's kind.
 */
package com.video.code.http;

import com.calnero.util.Log_e4a;
import com.video.code.entity.UrlConfigure;
import com.video.code.entity.VideoConfigure;
import com.video.code.exception.IOException404;
import com.video.code.http.cach.HttpCach;
import com.video.code.http.ssl.SSLSocketFactoryCompat;
import com.video.code.http.ssl.TlsSniSocketFactory;
import com.video.code.serve.VideoServer;
import com.video.code.util.StringUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpConnection {
    /**
     * Built once in the static block and left null when building fails, because that block
     * discards the exception.
     */
    private static SSLSocketFactoryCompat sslSocketFactory;
    private static HashMap<String, String> ipMap = new HashMap<String, String>();
    /**
     * Default verifier, applied to https connections together with sslSocketFactory when the
     * request callback supplied no factory.
     */
    private static HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    static {
        try {
            X509TrustManager xtm = getDefaultTrustManager();
            sslSocketFactory = new SSLSocketFactoryCompat(xtm);
        } catch (Exception e) {
        }
    }

    /**
     * A TrustManagerFactory initialised with a null KeyStore uses the platform's default trust
     * store; the first X509 manager it offers is returned.
     */
    private static X509TrustManager getDefaultTrustManager() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        throw new IllegalStateException("No X509TrustManager available");
    }

    public static SSLSocketFactoryCompat getSslSocketFactory() {
        return sslSocketFactory;
    }

    public static HostnameVerifier getHostnameVerifier() {
        return hostnameVerifier;
    }

    /**
     * The request's xyMd5 is the key under which HttpRequest stored the player's headers, so those
     * headers are replayed upstream.
     */
    public static File getM3U8(HttpRequest req) throws IOException, InterruptedException {
        VideoConfigure conf = req.getVideoConfigure();
        return getM3U8(conf.getXyMd5(), conf.getSource(), conf.getFileName());
    }


    private static File getM3U8(String xyMd5, String source, String fileName) throws IOException, InterruptedException {
        // A cache hit returns the existing file without any network access.
        File file = HttpCach.getFile(fileName);
        if (!file.exists()) {
            HttpURLConnection urlConnection = null;
            InputStream inputStream = null;
            FileOutputStream fileOutputStream = null;

            try {
                urlConnection = createConnection(source, HttpRequest.getHeaders(xyMd5));
                int code = urlConnection.getResponseCode();
                // 200, 301 and 302 are accepted; any other code becomes IOException404 carrying
                // the code and the source.
                if (code == 200 || code == HttpURLConnection.HTTP_MOVED_TEMP
                        || code == HttpURLConnection.HTTP_MOVED_PERM) {
                    inputStream = urlConnection.getInputStream();
                } else {
                    throw new IOException404(code, source);
                }
                File f = HttpCach.getDownloadingFile(fileName);
                fileOutputStream = HttpCach.getFileOutputStream(f);
                // textFlow also closes the file stream and the input stream, so the finally block
                // closes the file stream a second time.
                // Kept in a local as well, so another playlist downloaded at the same time cannot
                // change the answer before the check below.
                boolean live = textFlow(inputStream, fileOutputStream, source);
                livestreaming = live;
                if (!live) {
                    //非直播列表才转为正式缓存
                    f = HttpCach.upCath(f, fileName);
                }
                // For a live list f is still the downloading file, not a cache entry.
                return f;
            } catch (IOException e) {
                // Clears the cache entry for this name before rethrowing, so a partial download is
                // not picked up later.
                HttpCach.deleteCath(fileName);
                throw e;
            } finally {
                if (fileOutputStream != null)
                    fileOutputStream.close();
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
        }
        return file;
    }

    /**
     * Serves one segment to the player. The cache branch returns writeOutCach's result, false for
     * an empty file; the network branch returns true or throws. The finally block always closes
     * the client stream, so the caller must not write to it afterwards.
     */
    public static boolean responseTs(String xyMd5, String source, String fileName, BufferedOutputStream outputStream) throws IOException {
        File file = HttpCach.getFile(fileName);
        HttpURLConnection urlConnection = null;
        FileOutputStream fileOutputStream = null;
        try {
            if (file.exists()) {
                responseTs(outputStream, file.length());
                Log_e4a.d("代理服务器", "本地响应:" + source);
                try (FileInputStream cach = new FileInputStream(file)) {
                    return writeOutCach(cach, outputStream);
                }
            } else {
                Log_e4a.d("代理服务器", "在线响应:" + source);
                urlConnection = createConnection(source, HttpRequest.getHeaders(xyMd5));
                // getContentLength gives -1 when the server sends no length, and the header writer
                // then leaves out Content-Length.
                int contentLength = urlConnection.getContentLength();
                int responseCode = urlConnection.getResponseCode();
                if (responseCode == 200) {
                    File f = HttpCach.getDownloadingFile(fileName);
                    fileOutputStream = HttpCach.getFileOutputStream(f);
                    InputStream inputStream = urlConnection.getInputStream();
                    // The 200 header goes to the client only after the upstream code is confirmed
                    // as 200.
                    responseTs(outputStream, contentLength);
                    int len = writeOut(fileOutputStream, inputStream, outputStream);
                    if (len > 0) {
                        // Closed before upCath so every byte is on disk before the file is
                        // promoted; the finally block closes it again.
                        fileOutputStream.close();
                        // A zero-byte body is never promoted, and the exception below reaches the
                        // caller.
                        HttpCach.upCath(f, fileName);
                    } else {
                        throw new IOException404("缓存失败_" + responseCode + ":" + source);
                    }
                } else {
                    throw new IOException404(responseCode, source);
                }
            }
            return true;
        } finally {
            if (fileOutputStream != null)
                fileOutputStream.close();
            if (urlConnection != null)
                urlConnection.disconnect();
            if (outputStream != null)
                outputStream.close();
        }
    }

    /**
     * Builds a minimal response header. A length of 0 or -1 drops the Content-Length line, while
     * 1024 yields "Content-Length: 1024"; Connection: close marks the body end when no length is
     * sent.
     */
    private static void responseTs(BufferedOutputStream outputStream, long len) throws IOException {
        String lenStr = len > 0 ? "Content-Length: " + len + "\r\n" : "";
        String response = "HTTP/1.1 200 OK\r\n" +
                "Accept-Ranges: bytes\r\n" +
                lenStr +
                "Content-Type: application/octet-stream\r\n" +
                "HTTP-Type: http\r\n" +
                "Connection: close\r\n" +
                "aaaa: cccc\r\n" +
                "\r\n";
        byte[] buf = response.getBytes(StandardCharsets.UTF_8);
        outputStream.write(buf);
        outputStream.flush();
    }

    private static HttpURLConnection createConnection(String source, HashMap<String, String> headers) throws IOException {
        // Returns null when the agent has not been started, so startTheAgent must run before any
        // fetch.
        if (!HttpConnection.isStartup()) {
            return null;
        }
        HttpURLConnection urlConnection = null;
        UrlConfigure urlConfigure = new UrlConfigure(source, headers);
        // The callback may rewrite the URL or set SSL settings on urlConfigure before they are
        // read below.
        if (VideoServer.getHttpRequestCallback() != null) {
            VideoServer.getHttpRequestCallback().load(urlConfigure);
        }
        String requestUrl = StringUtils.regxChinese(urlConfigure.getUrl());
        URL url = new URL(requestUrl);
        urlConnection = (HttpURLConnection) url.openConnection();
        if (headers != null) {
            for (Iterator<String> it = headers.keySet().iterator(); it.hasNext(); ) {
                String key = it.next();
                // These five headers from the player's request are never forwarded; the names are
                // compared case-insensitively.
                if (key.toUpperCase().equals("Accept-Encoding".toUpperCase())
                        || key.toUpperCase().equals("Range".toUpperCase())
                        || key.toUpperCase().equals("Referer".toUpperCase())
                        || key.toUpperCase().equals("Accept".toUpperCase())
                        || key.toUpperCase().equals("Icy-MetaData".toUpperCase())) {
                    continue;
                }
                Log_e4a.d("协议:", (key + "  " + headers.get(key)));
                urlConnection.setRequestProperty(key, headers.get(key));
            }
        }
        urlConnection.setRequestProperty("Cache-Control", "no-cache");
        urlConnection.setConnectTimeout(10 * 1000);
        urlConnection.setReadTimeout(10 * 1000);
        if (source.startsWith("https")) {
            HttpsURLConnection hc = (HttpsURLConnection) urlConnection;
            // The verifier is only filled in here together with the factory, so a callback that
            // sets its own factory must also set a verifier, since HttpsURLConnection rejects a
            // null verifier.
            if (urlConfigure.getSslSocketFactory() == null) {
                urlConfigure.setHostnameVerifier(hostnameVerifier);
                urlConfigure.setSslSocketFactory(sslSocketFactory);
            }
            SSLSocketFactory sslF = urlConfigure.getSslSocketFactory();
            // An SNI factory receives this connection, and automatic redirects are turned off for
            // it, so 3xx responses reach the caller unchanged.
            if (sslF instanceof TlsSniSocketFactory) {
                ((TlsSniSocketFactory) sslF).setConn(hc);
                hc.setInstanceFollowRedirects(false);
            }
            hc.setSSLSocketFactory(sslF);
            hc.setHostnameVerifier(urlConfigure.getHostnameVerifier());
        }
        urlConnection.connect();
        return urlConnection;
    }

    private static boolean writeOutCach(InputStream input, BufferedOutputStream output) throws IOException {
        int length = 0, dataLength = 0;
        // 180 KB buffer, 184320 bytes.
        byte[] bytes = new byte[1024 * 180];
        // With no client stream nothing is read and the call reports success.
        if (output == null) return true;

        while ((dataLength = input.read(bytes)) != -1) {
            length += dataLength;
            // Checked after each read, so a stop drops the chunk just read and throws before it is
            // written.
            assertionState(input);
            output.write(bytes, 0, dataLength);
            output.flush();
        }
        // An empty cache file reports false, even though the 200 header has already been sent.
        if (length <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Copies the upstream body to the client and to the cache file chunk by chunk; either target
     * may be null. Returns the total byte count, which responseTs uses to decide whether to cache.
     */
    private static int writeOut(FileOutputStream file, InputStream input, BufferedOutputStream output) throws IOException {
        if (input == null) {
            throw new IOException("读取流时,发现流不是有效的");
        }
        int length = 0, dataLength = 0;
        byte[] bytes = new byte[1024 * 180];
        while ((dataLength = input.read(bytes)) != -1) {
            length += dataLength;
            assertionState(input);
            if (output != null) {
                output.write(bytes, 0, dataLength);
                output.flush();
            }
            if (file != null) {
                file.write(bytes, 0, dataLength);
                file.flush();
            }
        }
        return length;
    }

    /**
     * Shared by all downloads; it reflects whichever playlist finished last.
     */
    private static boolean livestreaming = false;
    /**
     * False until startTheAgent runs; getProxyUrl sets it.
     */
    private static boolean startup = false;

    //返回 true 表示列表没有 #EXT-X-ENDLIST，即直播流
    private static boolean textFlow(InputStream inputStream, FileOutputStream outputStream, String url) throws IOException {
        // Reading line by line rewrites every line ending as a single newline, so a list with CRLF
        // endings is stored with LF endings.
        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        String line = null;
        while ((line = reader.readLine()) != null) {
            stringBuilder.append(line).append("\n");
        }
        String text = stringBuilder.toString();
        // Throwing here happens before anything is written, and getM3U8 then clears the cache
        // entry.
        if (!text.contains("#EXTM3U"))  //这个就是标准的“文件头”，表示是M3U文件，除了这个，还有#EXT开头的其他文件号
        {
            throw new IOException("不是一个有效的m3u8:\n" + url + "\n" + text);
        }
        outputStream.write(text.getBytes());
        outputStream.close();
        inputStream.close();
        return !text.contains("#EXT-X-ENDLIST");
    }

    /**
     * Sends a rewritten playlist as a complete response and closes the stream. Content-Length
     * counts the body bytes, so "#EXTM3U\n" gives 8.
     */
    public static void responseM3U8(StringBuilder text, BufferedOutputStream outputStream) throws IOException {
        byte[] body = text.toString().getBytes();
        String response = "HTTP/1.1 200 OK\r\n" +
                "Content-Length: " + body.length + "\r\n" +
                "Accept-Ranges: bytes\r\n" +
                "Server: Apache\r\n" +
                "Connection: close\r\n" +
                "Content-Type: audio/x-mpegurl\r\n" +
                "HTTP-Type: http\r\n" +
                "aaaa: cccc\r\n" +
                "\r\n";
        byte[] buf = response.getBytes(StandardCharsets.UTF_8);
        outputStream.write(buf);
        outputStream.flush();
        outputStream.write(body);
        outputStream.close();
    }

    /**
     * Called for each chunk in the copy loops; once destroyTheAgent runs, the next chunk closes
     * the input and throws, unwinding through the callers' finally blocks.
     */
    public static void assertionState(InputStream inputStream) throws IOException {
        if (!HttpConnection.isStartup()) {
            inputStream.close();
            throw new IOException("强制停止");
        }
    }


    public static void startTheAgent() {
        HttpConnection.startup = true;
    }

    public static boolean isStartup() {
        return startup;
    }

    /**
     * After this createConnection returns null, and running copies stop at their next chunk.
     */
    public static void destroyTheAgent() {
        HttpConnection.startup = false;
    }

    public static boolean isLivestreaming() {
        return livestreaming;
    }

    /**
     * Lets callers reset the shared live flag.
     */
    public static void setLivestreaming(boolean livestreaming) {
        HttpConnection.livestreaming = livestreaming;
    }
}
