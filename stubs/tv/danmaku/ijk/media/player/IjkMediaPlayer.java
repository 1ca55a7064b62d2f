/*
 * Stand-in for IjkPlayer's player: IjkPlayer is a native decoder that no package registry serves
 * here. It decodes nothing, but does a player's work on its input: prepareAsync reads the source
 * (HTTP with the given headers, or a file) on its own thread and takes a playlist's duration from
 * its #EXTINF lines; the position runs on SystemClock.uptimeMillis while playing.
 */
package tv.danmaku.ijk.media.player;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import tv.danmaku.ijk.media.player.misc.ITrackInfo;
import tv.danmaku.ijk.media.player.misc.IjkTrackInfo;

public class IjkMediaPlayer implements IMediaPlayer {
    /** Every option set, keyed "category:name", the value a Long or a String. */
    public final Map<String, Object> options = new HashMap<>();
    // One video track (type 1) and one audio track (type 2), as in android.media.MediaPlayer.
    private final ITrackInfo[] tracks = {new IjkTrackInfo(1), new IjkTrackInfo(2)};

    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnErrorListener onErrorListener;
    private OnInfoListener onInfoListener;
    private OnSeekCompleteListener onSeekCompleteListener;

    private String path;
    private Map<String, String> headers;
    private volatile long duration;
    private volatile boolean released, playing;
    private boolean renderingStarted;
    // The position at uptime startedAt while playing; the position itself while paused.
    private long base, startedAt;

    public void setOption(int category, String name, long value) { options.put(category + ":" + name, value); }
    public void setOption(int category, String name, String value) { options.put(category + ":" + name, value); }

    public void setOnPreparedListener(OnPreparedListener l) { onPreparedListener = l; }
    public void setOnCompletionListener(OnCompletionListener l) { onCompletionListener = l; }
    public void setOnErrorListener(OnErrorListener l) { onErrorListener = l; }
    public void setOnInfoListener(OnInfoListener l) { onInfoListener = l; }
    public void setOnSeekCompleteListener(OnSeekCompleteListener l) { onSeekCompleteListener = l; }
    // Nothing is decoded, so there are no sizes, buffering or subtitles to report.
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) {}
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener l) {}
    public void setOnTimedTextListener(OnTimedTextListener l) {}

    public void setDataSource(String path, Map<String, String> headers) {
        this.path = path;
        this.headers = headers;
    }
    // Nothing is drawn and no sound is made.
    public void setSurface(Surface surface) {}
    public void setAudioStreamType(int streamType) {}
    public void setScreenOnWhilePlaying(boolean screenOn) {}
    public void setVolume(float left, float right) {}

    /** Reads the source on a thread of its own, then reports onPrepared, or onError with MEDIA_ERROR_IO. */
    public void prepareAsync() {
        // onPrepared and onError come on this new thread, while the real IjkMediaPlayer posts them
        // to its event handler's looper thread.
        new Thread(() -> {
            try {
                duration = read();
            } catch (Exception e) {
                Log.w("IjkMediaPlayer", "cannot read " + path + ": " + e);
                if (!released && onErrorListener != null) {
                    onErrorListener.onError(this, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                }
                return;
            }
            if (!released && onPreparedListener != null) {
                onPreparedListener.onPrepared(this);
            }
        }, "IjkPrepare").start();
    }

    // A playlist's summed #EXTINF in ms; 0 for anything else, of which only the first line is read.
    private long read() throws IOException {
        InputStream in;
        if (path.startsWith("http://") || path.startsWith("https://")) {
            HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            if (conn.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            in = conn.getInputStream();
        } else {
            in = new FileInputStream(path.startsWith("file:") ? Uri.parse(path).getPath() : path);
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            String line = reader.readLine();
            if (line == null || !line.trim().startsWith("#EXTM3U")) {
                return 0;
            }
            double seconds = 0;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("#EXTINF:")) {
                    seconds += Double.parseDouble(line.substring(8).split(",")[0].trim());
                }
            }
            return Math.round(seconds * 1000);
        }
    }

    /** Starts the clock; the first start reports MEDIA_INFO_VIDEO_RENDERING_START. */
    public synchronized void start() {
        if (playing || released) {
            return;
        }
        playing = true;
        startedAt = SystemClock.uptimeMillis();
        if (!renderingStarted && onInfoListener != null) {
            onInfoListener.onInfo(this, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        }
        renderingStarted = true;
        // Reads the position every 50 ms of real time while playing, so completion needs no caller.
        new Thread(() -> {
            try {
                while (isPlaying()) {
                    Thread.sleep(50);
                }
            } catch (InterruptedException ignored) {
            }
        }, "IjkClock").start();
    }

    public synchronized void pause() {
        base = getCurrentPosition();
        playing = false;
    }

    public boolean isPlaying() {
        getCurrentPosition();
        return playing;
    }

    public synchronized void seekTo(long msec) {
        base = msec;
        startedAt = SystemClock.uptimeMillis();
        // onSeekComplete fires synchronously inside seekTo here; the real player seeks
        // asynchronously and reports it later from its event thread.
        if (onSeekCompleteListener != null) {
            onSeekCompleteListener.onSeekComplete(this);
        }
    }

    /** Reaching a known duration while playing stops the clock there and reports onCompletion. */
    public long getCurrentPosition() {
        long position;
        boolean completed;
        synchronized (this) {
            position = playing ? base + SystemClock.uptimeMillis() - startedAt : base;
            completed = playing && duration > 0 && position >= duration;
            if (completed) {
                position = base = duration;
                playing = false;
            }
        }
        // onCompletion runs on whichever thread asked for the position, often IjkClock, not on the
        // real player's event looper.
        if (completed && onCompletionListener != null) {
            onCompletionListener.onCompletion(this);
        }
        return position;
    }

    public long getDuration() { return duration; }

    public synchronized void release() {
        released = true;
        playing = false;
    }

    // Each type has a single track, which is always the selected one.
    public long getSelectedTrack(int trackType) { return trackType == 1 ? 0 : trackType == 2 ? 1 : -1; }
    public void selectTrack(int track) {}

    @Override public ITrackInfo[] getTrackInfo() { return tracks; }
    /**
     * Always 0 here, while the real player reports the decoded frame size.
     */
    @Override public int getVideoWidth() { return 0; }
    @Override public int getVideoHeight() { return 0; }
}
