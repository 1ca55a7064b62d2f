/*
 * Hook receiving each upstream request's URL settings, and error reports.
 */
package com.video.code.http;

import com.video.code.entity.UrlConfigure;

public interface HttpRequestCallback {
    void load(UrlConfigure urlConfigure);

    void OnErr(String message, boolean isPlaylist, int code);

}
