package com.calnero.play.web;

import com.e4a.runtime.parameters.BooleanReferenceParameter;

import java.util.Map;

/**
 * The sniffer's listener, implemented by the host and handed in with
 * MyWebView.setBrowserResponse.
 */
public interface BrowserResponse {

    /**
     * None of these return a value; only shouldInterceptRequest answers, through isPlayUrl.
     */
    void onPageStarted();

    void onProgressChanged(int progress);

    void onReceivedTitle(String title);

    /**
     * The listener sets isPlayUrl to true to take url as the play address.
     */
    void shouldInterceptRequest(String url, BooleanReferenceParameter isPlayUrl);

    /**
     * The sniff's result: the play address and the headers of its request, or an empty title and
     * address when nothing was found in time.
     */
    void onPageFinished(String title, String url, Map<String, String> headers);
}
