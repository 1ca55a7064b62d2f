/*
 * Decides which WebView requests to block or treat as video by matching URLs against three static
 * string sets, and fetches pages to pull a playable stream address out of their text. Request and
 * jump entries are checked through isRequestUrl and isJumpUrl, while suffix entries feed
 * discernSuffixUrl, getUniqueUrl and the regular expression that addSuffixUrl rebuilds. senGet
 * opens a connection on the calling thread, then reads the response on a new thread line by line
 * and hands at most one address to the Callback. addSuffixUrl must run before senGet, since
 * PATTERN is only assigned there.
 */
package com.calnero.play.util;

import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.calnero.play.web.WebResponse;
import com.calnero.util.Log_e4a;
import com.video.code.util.Base64Util;
import com.video.code.util.StringUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 嗅探工具: 通过阻断广告请求的方式获取视频连接
 */
public class AdBlockingUtil {
    //返回一个空的webResourceResponse
    private static final WebResourceResponse webResourceResponse = new WebResourceResponse("text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.9"
            , "utf-8", new ByteArrayInputStream("".getBytes()));
    // 先过滤掉大部分广播请求,减少过的正则时间
    private static final Set<String> REQUEST_URL = new HashSet<String>();
    // 过滤跳转,防止网页有关任何认证跳转错误
    private static final Set<String> JUMP_URL = new HashSet<String>();
    // 后缀url集合
    private static final Set<String> SUFFIX_URL = new HashSet<String>();

    //符合的数量==1
    public static final int CONTAINS_A = 1;
    //符合的数量>1
    public static final int CONTAINS_MULTIPLE = 2;
    //未发现
    public static final int CONTAINS_ZERO = 3;


    // =================== 虎牙的特殊处理 STEAM ================= //
    private static String HUYA_STREAM = "\"stream\":";

    //虎牙 直接蒙面想办法处理完成
    private static String HUYA_LIVELINEURL = "\"liveLineUrl\":";

    // 默认的过滤列表
    static {
        // Entries mix host names and file endings and are matched by contains against the URL with
        // its host masked, so an ending such as .jpg hits any path holding it; .ts appears in this
        // list and in JUMP_URL alike.
        REQUEST_URL.add("hm.baidu.com");
        REQUEST_URL.add("baidu.com");
        REQUEST_URL.add("msg.qy.net");
        REQUEST_URL.add("datax.baidu.com");
        REQUEST_URL.add("bottom.js");
        REQUEST_URL.add("push.js");
        REQUEST_URL.add("favicon.ico");
        REQUEST_URL.add("function1.js");
        REQUEST_URL.add("localhost.iku.youku.com");
        REQUEST_URL.add("ups.youku.com");
        REQUEST_URL.add("iku.youku.com");
        REQUEST_URL.add("livew.l.qq.com");
        REQUEST_URL.add("btrace.qq.com");
        REQUEST_URL.add("otheve.beacon.qq.com");
        REQUEST_URL.add("cdn.staticfile.org");
        REQUEST_URL.add("tfs.xx123.top");
        REQUEST_URL.add(".jpg");
        REQUEST_URL.add(".png");
        REQUEST_URL.add(".ico");
        REQUEST_URL.add(".gif");
        REQUEST_URL.add(".bmp");
        REQUEST_URL.add(".zip");
        REQUEST_URL.add("cdn.bspapp.com");
        REQUEST_URL.add(".ts");
        // Jump entries are consulted only through isJumpUrl, separately from the request list
        // checked by isRequestUrl.
        JUMP_URL.add("cgi.pub.qq.com");
        JUMP_URL.add("cdn.bspapp.com");
        JUMP_URL.add("shang.qq.com");
        JUMP_URL.add(".jsp?");
        JUMP_URL.add(".apk");
        JUMP_URL.add(".ts");
        JUMP_URL.add(".qzone.qq");
        JUMP_URL.add("jq.qq.com/?_wv");
        JUMP_URL.add("static.iqiyi.com");
        JUMP_URL.add("security.iqiyi.com");
        JUMP_URL.add("m.iqiyi.com/service-worker.js");
        JUMP_URL.add("m.film.qq.com");
        JUMP_URL.add("mcgi.v.qq.com");
        JUMP_URL.add("vm.gtimg.cn");
        JUMP_URL.add("film.qq.com");
        JUMP_URL.add("m.v.qq.com/cover/m/");
        JUMP_URL.add("taobao.com");
        JUMP_URL.add("t.youku.com/app");
        JUMP_URL.add("cnpassport.youku.com");
        JUMP_URL.add("m.youku.com/download");
        JUMP_URL.add("xyk.cmbchina.com/wx");
        JUMP_URL.add("account.youku.com");
        JUMP_URL.add("i.youku.com/u");
        JUMP_URL.add("shanghaidisneyresort.com");
        JUMP_URL.add("youku.com/index/y404");
        JUMP_URL.add("c.l.qq.com");
        JUMP_URL.add("liby.tmall.com");
        JUMP_URL.add("equity.tmall.com");
        JUMP_URL.add("gxb.mmstat.com");
        JUMP_URL.add("gm.mmstat.com");
    }

    /**
     * Only the suffix set is emptied; PATTERN keeps the alternation built from the old suffixes
     * until the next addSuffixUrl, but getUniqueUrl then finds no suffix, so the generic branch of
     * senGet reports nothing.
     */
    public static void clear() {
        SUFFIX_URL.clear();
    }

    /**
     * Also drops the defaults loaded by the static block; they return only if re-added through
     * addRequestUrl and addJumpUrl.
     */
    public static void clearAll() {
        SUFFIX_URL.clear();
        REQUEST_URL.clear();
        JUMP_URL.clear();
    }

    // 直接命中的广播源 http 被加XXXXXX 例如 https://xxxxxx/xxxx
    public static void addRequestUrl(String url) {
        REQUEST_URL.add(url);
    }

    // 匹配的后缀
    public static void addSuffixUrl(String url) {
        SUFFIX_URL.add(url);
        // The alternation is rebuilt from every suffix on each call, so adding n suffixes compiles
        // the expression n times; the trailing bar is trimmed by the substring below.
        StringBuilder sb = new StringBuilder();
        for (String s : SUFFIX_URL) {
            sb.append(s).append("|");
        }
        // Group 1 is the key (href=, src=, the url forms or the two stream keys) and group 3 the
        // quoted value; because the suffix group is followed by *, any quoted value after a key
        // matches, and the real suffix test happens later in getUniqueUrl and containsSuffixUrl.
        PATTERN = Pattern.compile("(href=|src=|\"url\":|'url':|url:|" + HUYA_STREAM + "|" + HUYA_LIVELINEURL + ")(\"|')(([^\"]*)(" + sb.substring(0, sb.length() - 1) + ")*)(\"|')", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    }

    //过滤跳转
    public static void addJumpUrl(String url) {
        JUMP_URL.add(url);
    }

    public static boolean isRequestUrl(String url) {
        return contains(REQUEST_URL, url);
    }

    public static int discernSuffixUrl(String url) {
        if (contains(SUFFIX_URL, url)) {
            String[] split = url.split("http");
            if (split.length == 2) {
                return CONTAINS_A;
            }
            return CONTAINS_MULTIPLE;
        }
        return CONTAINS_ZERO;
    }

    /**
     * 修复错误的url
     */
    public static String getUniqueUrl(String url) {
        if (contains(SUFFIX_URL, url)) {
            String[] https = url.split("http");
            for (String s : https) {
                // The leading empty piece produced when the URL starts with http is skipped.
                if (!"".equals(s)) {
                    if (contains(SUFFIX_URL, "http" + s)) {
                        return "http" + s;
                    }
                }
            }
        }
        return null;
    }

    public static boolean containsSuffixUrl(String url) {
        return contains(SUFFIX_URL, url);
    }

    public static boolean isJumpUrl(String url) {
        return contains(JUMP_URL, url);
    }

    /**
     * 判断url是否有过滤
     */
    private static boolean contains(Set<String> sets, String url) {
        // An exact match in the set short-circuits the masking below.
        if (sets.contains(url)) {
            return true;
        }
        // The host between "//" and the next "/" is masked, so an entry such as ".ico" does not
        // match inside a host name. Host entries, with or without a path, match from the start of
        // a host label instead.
        String fromHost = "." + StringUtils.subString(url, "//");
        String urlDomain = StringUtils.subString(url, "//", "/");
        url = url.replace(urlDomain, "xxxxxx");
        for (String set : sets) {
            // Both sides of the second test start with a dot, so an entry baidu.com matches a host
            // hm.baidu.com or baidu.com but not xbaidu.com.
            if (url.contains(set) || fromHost.contains("." + set)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 返回空的响应
     */
    public static WebResourceResponse getWebResourceResponse(String url) {
        // The url argument is not consulted; every caller gets the same shared instance with an
        // empty body.
        return webResourceResponse;
    }

    /** 符合解析规则 */
    private static Pattern PATTERN;

    /**
     * 解析是不需要
     */
    public static boolean valid(String url) {
        if (url.contains(".html")) {
            return true;
        }
        String urlDomain = StringUtils.subString(url, "//", "/");
        url = url.replace(urlDomain, "");
        return !url.contains(".");
    }

    /**
     * 设置 HttpURLConnection
     *
     * @return 连接, 不需要解析时为 null
     */
    private static HttpURLConnection getHttpURLConnection(WebResourceRequest request, String url) throws IOException {
        // Returning null here makes senGet skip the fetch without ever calling the callback.
        if (!valid(url)) {
            return null;
        }
        URL requestUrl = new URL(url);
        HttpURLConnection httpConn = (HttpURLConnection) requestUrl.openConnection();
        // Both timeouts are 8000 ms; a read timeout surfaces as SocketTimeoutException, which the
        // reader thread ignores.
        httpConn.setConnectTimeout(8000);//设置连接超时
        httpConn.setReadTimeout(8000);//设置读取超时
        // getRequestHeaders needs API 21, and request may be null; in either case the connection
        // carries no copied page headers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && request != null) {
            Map<String, String> headers = request.getRequestHeaders();
            for (String key : headers.keySet()) {
                if (headers.get(key) != null) {
                    /* requestHeaders 中包含Accept-Encoding: gzip  这样会导致 BufferedReader 乱码   */
                    if (!"Accept-Encoding".equals(key)) {
                        httpConn.setRequestProperty(key, headers.get(key));
                    }
                }
            }
        }
        return httpConn;
    }

    public interface Callback {
        void OnResult(WebResponse webResourceResponse);
    }

    /**
     * The lock covers only building the connection; the read runs on a new thread after this
     * returns, so reads from separate calls can overlap. Any exception while building the
     * connection is swallowed and the callback is not called.
     */
    public static synchronized void senGet(WebResourceRequest request, String url, final Callback callback) {
        try {
            HttpURLConnection httpConn = getHttpURLConnection(request, url);
            senGet(httpConn, url, callback);
        } catch (Exception e) {
        }
    }

    private static void senGet(final HttpURLConnection httpConn, final String parentUrl, Callback callback) {
        if (httpConn != null) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        BufferedReader in = null;
                        InputStream inputS = null;
                        try { // 获取响应数据
                            httpConn.connect();
                            // Non-200 answers end the thread with no callback; the finally block
                            // still closes the streams and disconnects.
                            if (httpConn.getResponseCode() != 200) { // 非正常响应直接返回
                                return;
                            }
                            inputS = httpConn.getInputStream();
                            in = new BufferedReader(new InputStreamReader(inputS));
                            StringBuilder html = new StringBuilder();
                            String line;
                            while ((line = in.readLine()) != null) {
                                html.append(line).append("\n");
                                // Spaces are stripped before matching so spaced keys such as url :
                                // 'x' still match; only the first match in each line is examined,
                                // and group 3 comes from the stripped line.
                                Matcher m = PATTERN.matcher(line
                                        .replace(" ", "") // 替换空格
                                );
                                if (m.find()) {
                                    // Backslashes are dropped so escaped slashes in JSON text, as
                                    // in http:\/\/h\/v, become usable URLs.
                                    String url = m.group(3).replace("\\", "");// 需要去除\
                                    if (m.group(1).equals(HUYA_LIVELINEURL)) {
                                        // The JSON is cut from the original line between its first
                                        // { and its last }, so the whole object must sit on this
                                        // one line; a missing key throws and ends the read through
                                        // the catch below.
                                        String jsonStr = line.substring(line.indexOf("{"));
                                        jsonStr = jsonStr.substring(0, jsonStr.lastIndexOf("}") + 1);
                                        JSONObject json = new JSONObject(jsonStr);

                                        JSONObject jsonObject = json
                                                .getJSONObject("roomInfo")
                                                .getJSONObject("tLiveInfo")
                                                .getJSONObject("tLiveStreamInfo")
                                                .getJSONObject("vStreamInfo")
                                                .getJSONArray("value")
                                                .getJSONObject(0);
                                        String sStreamName = jsonObject.getString("sStreamName");
                                        //这里是现画面流
                                        //这里是区分虎牙与斗鱼的 请求格式
                                        String zhiboUrl = String.format(
                                                "%s/%s.%s?%s",
                                                jsonObject.getString("sFlvUrl"),
                                                sStreamName,
                                                jsonObject.getString("sFlvUrlSuffix"),
                                                jsonObject.getString("sFlvAntiCode"));
                                        // Each successful branch calls OnResult on this worker
                                        // thread and then breaks, so the callback runs at most
                                        // once per fetch.
                                        callback.OnResult(new WebResponse(zhiboUrl, null));
                                        break;
                                    }
                                    // ======== 虎牙的特殊处理
                                    if (m.group(1).equals(HUYA_STREAM)) {
                                        //======虎牙直播的自己逻辑
                                        String content = new String(Base64Util.decode(url));
                                        System.out.println(content);
                                        JSONObject jsonObject = new JSONObject(content).getJSONArray("data").getJSONObject(0);
                                        JSONArray gameStreamInfoList = jsonObject.getJSONArray("gameStreamInfoList");
                                        JSONObject object = gameStreamInfoList.getJSONObject(0);
                                        //这里是现画面流
                                        String sStreamName = object.getString("sStreamName");
                                        String sFlvUrl = object.getString("sFlvUrl");
                                        String sFlvUrlSuffix = object.getString("sFlvUrlSuffix");
                                        String sFlvAntiCode = object.getString("sFlvAntiCode");
                                        // 在直播列表中格式
                                        String sHlsUrl = object.getString("sHlsUrl");
                                        String sHlsUrlSuffix = object.getString("sHlsUrlSuffix");
                                        String sHlsAntiCode = object.getString("sHlsAntiCode");
                                        //这里是区分虎牙与斗鱼的 请求格式
                                        String zhiboUrl = String.format(
                                                "%s/%s.%s?%s",
                                                sFlvUrl,
                                                sStreamName,
                                                sFlvUrlSuffix,
                                                sFlvAntiCode);
                                        String zhiboHlsUrl = String.format(
                                                "%s/%s.%s?%s",
                                                sHlsUrl,
                                                sStreamName,
                                                sHlsUrlSuffix,
                                                sHlsAntiCode);
                                        Log_e4a.d("嗅探", "劫持到虎牙: " + line);
                                        callback.OnResult(new WebResponse(zhiboUrl, null));

                                        break;
                                    }

                                    /*
                                     * 某些url地址不带协议头，自动换成http:// 接着判断地址是否解析过的地址
                                     * */
                                    if (!"".equals(url)) {
                                        if (url.startsWith("//")) {
                                            url = (parentUrl.startsWith("https") ? "https:" : "http:") + url;
                                        }
                                        Log_e4a.d("嗅探", "检测: " + url);
                                        // A null result means no suffix matched, and the loop
                                        // moves on to the next line instead of reporting.
                                        url = AdBlockingUtil.getUniqueUrl(url);
                                        if (url != null && AdBlockingUtil.containsSuffixUrl(url)) {
                                            Log_e4a.d("嗅探", "劫持的响应块: " + line);
                                            callback.OnResult(new WebResponse(url, null));
                                            break;
                                        }
                                    }
                                }
                            }
                        } catch (final SocketTimeoutException e) { // 超时忽略
                        } catch (final Exception e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                if (inputS != null) {
                                    inputS.close();
                                }
                                if (in != null) {
                                    in.close();
                                }
                            } catch (final IOException e) {
                            }
                            // Disconnect runs even after the early return on a non-200 code,
                            // because it sits in finally.
                            httpConn.disconnect();
                        }
                    } catch (final Exception e) {
                    }
                }
            }.start();
        }
    }


    /**
     * Script text that every 1000 ms reads the src of the page's first video element and, when it
     * starts with http or //, navigates the window to it, giving a // address the page's own
     * scheme; errors such as a missing video element are swallowed inside the script.
     */
    private static final String HUYA_JS = "<script type=\"text/javascript\">\n" +
            "    function videoMonitoring() {\n" +
            "        try {\n" +
            "            var videoTag = document.getElementsByTagName(\"video\")[0];\n" +
            "            var play = videoTag.getAttribute(\"src\");\n" +
            "            if (play != null) {\n" +
            "                if (play.startsWith(\"http\")) {\n" +
            "                    //直接跳转,让其嗅探成功\n" +
            "                    window.location.href = play;\n" +
            "                } else if (play.startsWith(\"//\")) {\n" +
            "                    var isHttp = window.location.href.startsWith(\"https\")\n" +
            "                    //直接跳转,让其嗅探成功\n" +
            "                    window.location.href = (isHttp ? \"https:\" : \"http:\") + play;\n" +
            "                }\n" +
            "            }\n" +
            "        } catch (e) {\n" +
            "            //可能会出现错误\n" +
            "        }\n" +
            "    }\n" +
            "    window.setInterval(videoMonitoring, 1000);\n" +
            "</script>";
}
