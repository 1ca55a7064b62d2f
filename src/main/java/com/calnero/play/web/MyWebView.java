/*
 * Sniffs a page for a media play address. loadUrls either reports an address that AdBlockingUtil
 * already accepts or loads the page into MY_WEB_VIEW and starts a timer thread. While the shared
 * flag booleanReferenceParameter is true, MyWebViewClient classifies each intercepted request
 * through AdBlockingUtil and the listener. It reports the first accepted address through
 * browserResponse.onPageFinished and then clears the flag. When the timer runs out with the flag
 * still set, the candidates in urlSet are checked, and an empty title and address are reported if
 * none qualifies. setBrowserResponse must be called and a view built with the one-argument
 * constructor before loadUrls is used.
 */
package com.calnero.play.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.e4a.runtime.parameters.BooleanReferenceParameter;
import com.calnero.play.util.AdBlockingUtil;
import com.calnero.util.Log_e4a;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MyWebView extends WebView {

    /**
     * Last non-empty page title, sent with every reported address; it is static and loadUrls does
     * not reset it, so it carries over between runs.
     */
    private static String TITLE="";

    /**
     * Set from MY_WEB_VIEW's settings at the start of each run in loadUrls, so after init it holds
     * the desktop user agent set there.
     */
    public static String UA ;

    /**
     * Request headers of the most recent candidate added to urlSet; each new candidate overwrites
     * them, and they are null below API 21 or when no request object is available.
     */
    public Map<String, String> headersMap;

    //记录播放的地址
    private static Set<String> urlSet = new HashSet<>();

    /**
     * Seconds the timer thread in loadUrls sleeps before forcing onPageFinisheds; with the default
     * 5 it sleeps 5000 ms.
     */
    public static int TIME_OUT=5;//超时时间，默认五秒

    //判断是否关闭嗅探
    public static BooleanReferenceParameter booleanReferenceParameter = new BooleanReferenceParameter(true);


    /**
     * Only the first instance built this way becomes MY_WEB_VIEW, the view the static loadUrls
     * drives; later instances are still configured by init but loadUrls does not use them.
     */
    public MyWebView(Context context) {
        super(context);
        if(MY_WEB_VIEW==null){
            MY_WEB_VIEW=this;
        }
        Log_e4a.i("视频解析服务已启动");
        init();
    }

    /**
     * A view built from XML gets no init call, so it keeps default settings and clients and is not
     * registered as MY_WEB_VIEW.
     */
    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Installed as the client in init; the timer thread reaches it through MY_WEB_VIEW to force
     * the end of a run.
     */
    private MyWebViewClient myWebViewClient = new MyWebViewClient();


    public static MyWebView MY_WEB_VIEW;

    public static MyWebView getMyWebView(){
        return MY_WEB_VIEW;
    }


    /**
     * An address that getUniqueUrl already accepts is reported at once with the current title and
     * no headers, and nothing is loaded. Otherwise the flag is set back to true, the candidates
     * are cleared and the page is loaded.
     */
    public static void loadUrls(String url) {
        String uniqueUrl = AdBlockingUtil.getUniqueUrl(url);

        if(uniqueUrl!=null){
            browserResponse.onPageFinished( TITLE,  uniqueUrl, null);
        }else{
            booleanReferenceParameter.set(true);
            // A fresh set, so candidates from an earlier page are not considered in this run.
            urlSet = new HashSet<>();
            browserResponse.onPageStarted();
            UA = MY_WEB_VIEW.getSettings().getUserAgentString();
            MY_WEB_VIEW.loadUrl(url);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Each run stamps threadName with its own token, and a later loadUrls
                        // overwrites it. An older timer then sees a mismatch when it wakes and
                        // does not end the newer run. Example: with TIME_OUT 5, two calls 2 s
                        // apart leave only the second timer able to fire, 5 s after the second
                        // call.
                        String name = threadName = ""+(System.currentTimeMillis()+hashCode());
                        Thread.sleep(TIME_OUT*1000);//嗅探延时
                        //判断是否没有找到，且没有更新的嗅探任务
                        if(booleanReferenceParameter.get() && name.equals(MyWebView.threadName))
                            MY_WEB_VIEW.myWebViewClient.onPageFinisheds();// 回调结束
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
            Log_e4a.e("嗅探","准备解析的地址:"+url);
        }
    }


    /**
     * 设置网页返回
     */
    private static BrowserResponse browserResponse;
    /**
     * Stores the one listener that every callback goes to. It is static, so it must be set before
     * loadUrls or any page event, and a later call replaces it for all views.
     */
    public static void setBrowserResponse(BrowserResponse browserResponse){
        MyWebView.browserResponse=browserResponse;
    }

    /**
     * 线程缓存
     *
     */
    public static  String threadName;

    /**
     * 初始化
     */
    private void init() {
        // JavaScript, DOM storage and new windows are enabled so that player pages can run the
        // scripts that request their media. Images are blocked and caching is off, so each load
        // goes to the network.
        this.getSettings().setJavaScriptEnabled(true);//开启js
        this.getSettings().setUseWideViewPort(true);//适配手机屏幕
        this.getSettings().setLoadWithOverviewMode(true);//将图片调整到适合webview的大小
        this.getSettings().setAllowFileAccess(true);//设置可以访问文件
        this.getSettings().setSupportZoom(true);//设置可以支持缩放
        this.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.getSettings().setDomStorageEnabled(true);//开启DOM
        this.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); //不使用缓存
        this.getSettings().setBlockNetworkImage(true);//把图片加载放在最后来加载渲染
        this.getSettings().setSupportMultipleWindows(true);//新窗口处理
        this.getSettings().setMediaPlaybackRequiresUserGesture(true);//播放音频、多媒体需要用户手动操作
        this.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 5.1) AppleWebKit/537.36 (KHTML, like Gecko) Maxthon/%s Chrome/30.0.1551.0 Safari/537.36");//模拟电脑端访问
        // These two setters are looked up by reflection; if one is missing, the exception is
        // printed and the remaining settings still apply.
        try {Method m = getSettings().getClass().getMethod("setAllowUniversalAccessFromFileURLs", boolean.class);m.invoke(getSettings(), false);} catch (Exception e) {e.printStackTrace();}
        try {Method m = getSettings().getClass().getMethod("setAllowFileAccessFromFileURLs", boolean.class);m.invoke(getSettings(), false);} catch (Exception e) {e.printStackTrace();}
        if (Build.VERSION.SDK_INT >= 21) {
            //设置混合的内容模式为：在安全的内容中混合性的内容应该被允许
            this.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        //设置链接由自己打开，而不是系统浏览器
        this.setWebViewClient(myWebViewClient);
        //配置权限（同样在WebChromeClient中实现）
        this.setWebChromeClient(new MyWebChromeClient());

    }


    /**
     * 浏览器事件
     */
    class MyWebChromeClient extends WebChromeClient {//重写WebChromeClient以处理视频窗口和支持属性
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            super.onConsoleMessage(message, lineNumber, sourceID);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return super.onConsoleMessage(consoleMessage);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if (booleanReferenceParameter.get()) {
                Log_e4a.d("嗅探:", "嗅探进度" + newProgress);
                // While sniffing, progress is capped at 99, so the listener never sees 100 before
                // a result is reported; once the flag is cleared, progress is no longer forwarded.
                browserResponse.onProgressChanged(newProgress == 100 ? 99 : newProgress);
            }

        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // Empty titles are ignored so that a blank title does not replace the last real one in
            // TITLE.
            if (!"".equals(title)) {
                TITLE=title;
                browserResponse.onReceivedTitle(title);
            }
        }
    }


    /**
     * 浏览器事件处理
     */
    class MyWebViewClient extends WebViewClient {

        /**
         * Called by the timer thread in loadUrls. Holding the flag's lock keeps this from
         * interleaving with shouldInterceptRequest. If a result was already reported, the flag is
         * false and only a log line follows.
         */
        public void onPageFinisheds(){
            synchronized (booleanReferenceParameter){
                if(booleanReferenceParameter.get()){
                    // Addresses collected as CONTAINS_MULTIPLE candidates are checked in HashSet
                    // order; the first one that getUniqueUrl accepts wins.
                    for (String url : urlSet) {
                        String apiUrl = AdBlockingUtil.getUniqueUrl(url);
                        if (apiUrl != null){
                            booleanReferenceParameter.set(false);
                            Log_e4a.d("嗅探","拦截到播放地址:"+apiUrl);
                            browserResponse.onPageFinished(MyWebView.TITLE, apiUrl,null);
                            return;
                        }
                    }
                    // Empty title and address tell the listener that sniffing timed out with
                    // nothing found; the run ends here, so nothing is reported after them.
                    booleanReferenceParameter.set(false);
                    browserResponse.onPageFinished( "", "", null);
                }else{
                    Log_e4a.d("嗅探","嗅探完毕");
                }
            }
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }


        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);//证书错误时取消加载
        }

        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            Log_e4a.d("嗅探","发生错误");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Http links that isJumpUrl rejects return false, so the view loads them itself; jump
            // links and any other scheme return true and are not loaded.
            if(url.startsWith("http") && !AdBlockingUtil.isJumpUrl(url)){
                loadurlLocalMethod(view,url);
                return false;
            }
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {//请求处理
            // Passes the API 21+ callback to the three-argument overload together with the
            // request, so that its headers can be reported.
            return shouldInterceptRequest(view, request, request.getUrl().toString());
        }

        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {//请求处理
            // Below API 21 this string callback does the work with a null request, so no headers
            // are available. On newer platforms it returns null because the request overload
            // already handles the load.
            if(Build.VERSION.SDK_INT<21){
                return shouldInterceptRequest(view, null, url);
            }
            return null;
        }



        /**
         * While sniffing, http requests that isRequestUrl does not match are classified by
         * discernSuffixUrl. A CONTAINS_A match ends the run at once, and a CONTAINS_MULTIPLE match
         * is kept for the timeout check. Anything else is offered to the listener and then sent by
         * senGet so that its response address can be checked.
         */
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request, String url) {
            synchronized (booleanReferenceParameter){
                // The flag stays true while sniffing. Once a play address or the empty timeout
                // result is reported it is set to false, and every later request gets the empty
                // response below.
                if (booleanReferenceParameter.get()) {//如果已经获取到解析后的地址，则放行所有请求
                    if (url.startsWith("http") && !AdBlockingUtil.isRequestUrl(url)) {
                        //判断是不是真实的播放地址
                        switch (AdBlockingUtil.discernSuffixUrl(url)){
                            default://普通请求
                                // The listener sets bp to true to mark the address as a play
                                // address; the request is then answered with
                                // getWebResourceResponse and senGet is skipped.
                                BooleanReferenceParameter bp = new BooleanReferenceParameter(false);
                                browserResponse.shouldInterceptRequest(url, bp);//判断是否播放地址
                                if (bp.get()) {
                                    return AdBlockingUtil.getWebResourceResponse(url);
                                }
                                AdBlockingUtil.senGet(request, url, new AdBlockingUtil.Callback() {//不是的话开始嗅探真实
                                    @Override
                                    public void OnResult(WebResponse response) {
                                        // Runs after the request is sent, possibly on another
                                        // thread. The flag is checked again, under the same lock,
                                        // so a result already reported elsewhere is not reported
                                        // twice.
                                        if (response != null && response.getUrl()!=null && AdBlockingUtil.getUniqueUrl(response.getUrl()) != null) {
                                            synchronized (booleanReferenceParameter) {
                                                if (booleanReferenceParameter.get()) {
                                                    booleanReferenceParameter.set(false);
                                                    Log_e4a.d("嗅探2","从响应中获取:"+response.getUrl());
                                                    browserResponse.onPageFinished(TITLE,response.getUrl(), getRequestHeaders(request));
                                                }
                                            }
                                        }

                                    }
                                });
                                // Returning null lets the WebView load this request itself.
                                return null;
                            case AdBlockingUtil.CONTAINS_MULTIPLE://播放地址
                                urlSet.add(url);//添加网址备用
                                headersMap=getRequestHeaders(request);
                                return AdBlockingUtil.getWebResourceResponse(url);
                            case AdBlockingUtil.CONTAINS_A://确定播放地址
                                // A definite play address is reported with its headers and the
                                // flag is cleared, so later requests and the timer report nothing
                                // more.
                                booleanReferenceParameter.set(false);
                                browserResponse.onPageFinished(TITLE, url, getRequestHeaders(request));
                                return AdBlockingUtil.getWebResourceResponse(url);
                        }
                    }
                }
                return  AdBlockingUtil.getWebResourceResponse(url);
            }
        }

        private Map<String, String> getRequestHeaders(WebResourceRequest request){
            // Headers come only from a WebResourceRequest on API 21 and above; the pre-21 path
            // passes a null request and gets null here.
            return Build.VERSION.SDK_INT >=21 && request!=null?request.getRequestHeaders():null;
        }

        public void loadurlLocalMethod(final WebView webView, final String url) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(url);
                }
            });
        }

    }



}
