/*
 * Defines the base that Jzvd uses to drive a playback engine. It holds the view, data source,
 * handlers and cached position, and keeps static settings shared by every instance. Subclasses
 * supply the player calls. The base adds seek clamping, classification of the URL with an optional
 * proxy rewrite, and restoring the TextureView's saved texture.
 */
package com.calnero.play;

import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;
import android.view.TextureView;

import com.calnero.util.Log_e4a;
import com.video.code.http.HttpConnection;
import com.video.code.http.HttpRequest;

public abstract class JZMediaInterface implements TextureView.SurfaceTextureListener {
    /**
     * Read by subclasses; JZMediaIjk maps the default 2 to hardware decoding off.
     */
    public static int MEDIACODEC = 2;

    public Jzvd jzvd;
    public JZDataSource jzDataSource;
    public long currentPosition = 0;
    public Handler handler;
    public Handler mMediaHandler;
    public HandlerThread mMediaHandlerThread;
    /**
     * Static, so one texture is shared by all instances. It is set on the first initSurface and
     * cleared by a subclass release.
     */
    public static SurfaceTexture SAVED_SURFACE;
    public static int VIDEO_TYPE;
    public static final int VIDEO_M3U8 = 1;
    public static final int VIDEO_RTMP = 2;
    public static final int VIDEO_UNKNOWN = 3;
    public static boolean staticTrack = true;
    public static boolean liveStreaming = false;

    public JZMediaInterface(Jzvd jzvd) {
        this.jzvd = jzvd;
        jzDataSource = jzvd.jzDataSource;
    }

    public abstract void prepare();

    public abstract boolean selectMetaTrack(int trackType, int trackId);

    public abstract void start();

    public abstract void pause();

    public abstract boolean isPlaying();

    public abstract void setSpeed(float speed);

    protected abstract void seekTo(long time);

    /**
     * Does nothing while live. With a duration of 60000, a seek to 65000 posts onCompletion
     * instead of seeking. A duration of 0 skips that branch, and a time of -5 is clamped to 0.
     */
    public void seekTos(long time,Class caller,String method) {
        Log_e4a.d("内核监听",caller+"."+method+" 快进时间:"+time+" 总时间:"+getDuration());
        if (!isLiveStreaming()){
            Log_e4a.d("内核监听",""+jzDataSource.mLocalProxyEnable+ HttpConnection.isLivestreaming()+liveStreaming);
            if (time >= getDuration()) {
                if (getDuration() > 0) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            jzvd.onCompletion();
                        }
                    });
                    return;
                }
            }
            if (time < 0) {
                time = 0;
            }

            seekTo(time);
        }
    }

    public void release() {
        HttpConnection.destroyTheAgent();
    }

    public abstract long getCurrentPosition();

    public abstract long getSelectedTrack(int trackType);

    public abstract long getDuration();

    public abstract void setSurface(Surface surface);

    public abstract void setVolume(float leftVolume, float rightVolume);

    public abstract boolean switchUrl();

    /**
     * Only the first texture starts preparation. Later ones are replaced by the saved texture, so
     * the player keeps drawing into the texture it was given.
     */
    public void initSurface(SurfaceTexture surfaceTexture) {
        if (SAVED_SURFACE == null) {
            SAVED_SURFACE = surfaceTexture;
            prepare();
        } else {
            jzvd.textureView.setSurfaceTexture(SAVED_SURFACE);
        }
    }

    public final Uri getUri() {
        String uriStr = jzDataSource.getCurrentUrl();
        if (uriStr.startsWith("rtmp")) VIDEO_TYPE = VIDEO_RTMP;
        else if (uriStr.contains(".m3u8")) VIDEO_TYPE = VIDEO_M3U8;
        else VIDEO_TYPE = VIDEO_UNKNOWN;
        Log_e4a.d("代理地址", "" + jzDataSource.mLocalProxyEnable);
        if (jzDataSource.mLocalProxyEnable && VIDEO_TYPE == VIDEO_M3U8) {
            uriStr = HttpRequest.getProxyUrl(uriStr);
        } else {
            jzDataSource.mLocalProxyEnable = false;
        }
        return Uri.parse(uriStr);
    }

    public boolean isLiveStreaming() {
        if (HttpConnection.isLivestreaming() && jzDataSource.mLocalProxyEnable) {
            // The static flag is set to true here and is never reset in this code, so it stays
            // true for later calls and other instances.
            return liveStreaming = true;
        }
        return liveStreaming;
    }
}
