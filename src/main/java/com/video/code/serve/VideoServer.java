package com.video.code.serve;

import com.calnero.util.Log_e4a;
import com.video.code.entity.M3U8Configure;
import com.video.code.entity.VideoConfigure;
import com.video.code.exception.IOException404;
import com.video.code.http.HttpConnection;
import com.video.code.http.HttpRequest;
import com.video.code.http.HttpRequestCallback;
import com.video.code.util.StringUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** The local proxy: answers the player's /api?... requests on 127.0.0.1, one thread per request. */
public class VideoServer {
    public static int curPort;
    private static ServerSocket serverSocket;
    private static HttpRequestCallback httpRequestCallback;

    /** Starts the server once, on a free port. */
    public static synchronized void init() {
        if (serverSocket != null) {
            return;
        }
        try {
            serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            Log_e4a.e("代理服务器", "启动失败:" + e);
            return;
        }
        curPort = serverSocket.getLocalPort();
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        final Socket socket = serverSocket.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        }).start();
                    } catch (IOException e) {
                        Log_e4a.e("代理服务器", e.toString());
                    }
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    private static void serve(Socket socket) {
        boolean isPlaylist = false;
        try {
            BufferedOutputStream out = new BufferedOutputStream(socket.getOutputStream());
            HttpRequest req = new HttpRequest(new BufferedReader(new InputStreamReader(socket.getInputStream())), out);
            VideoConfigure conf = req.getVideoConfigure();
            isPlaylist = !conf.isTs();
            if (isPlaylist) {
                HttpConnection.responseM3U8(rewrite(req, HttpConnection.getM3U8(req)), out);
            } else {
                HttpConnection.responseTs(conf.getXyMd5(), conf.getSource(), conf.getFileName(), out);
            }
        } catch (Exception e) {
            Log_e4a.e("代理服务器", e.toString());
            if (httpRequestCallback != null) {
                httpRequestCallback.OnErr(e.toString(), isPlaylist, e instanceof IOException404 ? ((IOException404) e).getCode() : -1);
            }
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Points every segment, key and variant address of the playlist at this server. A master
     * playlist keeps only its highest-bandwidth variant, written after its other lines.
     */
    private static StringBuilder rewrite(HttpRequest req, File playlist) throws IOException {
        String xy = req.getVideoConfigure().getXyMd5();
        StringBuilder text = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(playlist)));
        String line, streamInf = null;
        M3U8Configure best = null;
        int index = 0;
        try {
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                if (line.startsWith("#EXT-X-STREAM-INF")) {
                    streamInf = line;
                    continue;
                }
                if (streamInf != null && HttpRequest.isUrl(line)) {
                    M3U8Configure variant = new M3U8Configure(streamInf, req.getM3U8Url(line));
                    if (best == null || variant.getBandwidth() > best.getBandwidth()) {
                        best = variant;
                    }
                    streamInf = null;
                    continue;
                }
                String uri = StringUtils.subString(line, "URI=\"", "\"");
                if (line.startsWith("#EXT-X-KEY") && !uri.isEmpty()) {
                    line = line.replace(uri, HttpRequest.getProxyRelativelyPath(req.getKeyUrl(uri), ".key", null, xy));
                } else if (HttpRequest.isUrl(line)) {
                    line = HttpRequest.getProxyRelativelyPath(req.getTsUrl(line), ".ts", index++, xy);
                }
                text.append(line).append("\n");
            }
        } finally {
            reader.close();
        }
        if (best != null) {
            text.append(best.getChunk()).append("\n")
                    .append(HttpRequest.getProxyRelativelyPath(best.getUrl(), ".m3u8", null, xy)).append("\n");
        }
        return text;
    }

    public static HttpRequestCallback getHttpRequestCallback() {
        return httpRequestCallback;
    }

    public static void setHttpRequestCallback(HttpRequestCallback httpRequestCallback) {
        VideoServer.httpRequestCallback = httpRequestCallback;
    }
}
