/*
 * Plays a Jzvd's data source through MediaPlayer and hands its events back to that view. prepare
 * releases any earlier player, starts a new worker thread, and builds, configures and
 * asynchronously prepares the player on it. release gives the old player, surface and thread to
 * that worker to tear down, and clears mediaPlayer at once. While mediaPlayer is null,
 * getCurrentPosition falls back to the saved position and getSelectedTrack returns -1. pause,
 * isPlaying, getDuration, setVolume, setSurface, setSpeed and seekTo use the player directly, so
 * they expect prepare's runnable to have run.
 */
package com.calnero.play;

import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.calnero.util.Log_e4a;

/**
 * The default engine, over android.media.MediaPlayer. Like JZMediaIjk, the player is created and
 * released on a private HandlerThread, and every player callback is re-posted to handler before
 * it reaches jzvd.
 */
public class JZMediaSystem extends JZMediaInterface implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnVideoSizeChangedListener {

    public static final String TAG = "JZMediaSystem";
    /**
     * Assigned by prepare's runnable on the worker thread and set to null by release, so it is
     * null before the first prepare and after each release.
     */
    public MediaPlayer mediaPlayer;
    /**
     * Wraps the textureView's SurfaceTexture and is released together with the player in release's
     * posted runnable.
     */
    private Surface surface;

    public JZMediaSystem(Jzvd jzvd) {
        super(jzvd);
    }

    /**
     * Builds a new player asynchronously, so mediaPlayer stays null until the posted runnable
     * runs. Call it from a thread with a Looper, because handler is created with the no-argument
     * constructor.
     */
    @Override
    public void prepare() {
        Log_e4a.i("内核_播放流程", "开始准备" + "[" + this.hashCode() + "] ");
        // Releases the old player on the thread that created it, before the fields are replaced.
        release();
        // Each prepare gets its own thread; release quits the earlier one only after its player
        // has been freed on it.
        mMediaHandlerThread = new HandlerThread("JZVD");
        mMediaHandlerThread.start();
        mMediaHandler = new Handler(mMediaHandlerThread.getLooper());
        // Bound to the calling thread's Looper; every callback to jzvd is posted here, so jzvd
        // sees player events on the thread that called prepare.
        handler = new Handler();
        mMediaHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Created on this thread, so MediaPlayer delivers its callbacks here.
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.setOnPreparedListener(JZMediaSystem.this);
                    mediaPlayer.setOnCompletionListener(JZMediaSystem.this);
                    mediaPlayer.setOnBufferingUpdateListener(JZMediaSystem.this);
                    mediaPlayer.setOnSeekCompleteListener(JZMediaSystem.this);
                    mediaPlayer.setOnErrorListener(JZMediaSystem.this);
                    mediaPlayer.setOnInfoListener(JZMediaSystem.this);
                    mediaPlayer.setOnVideoSizeChangedListener(JZMediaSystem.this);
                    // Headers in jzDataSource.headerMap go out with the player's requests for the
                    // address.
                    mediaPlayer.setDataSource(jzvd.getContext(), getUri(), jzDataSource.headerMap);
                    surface = new Surface(jzvd.textureView.getSurfaceTexture());
                    mediaPlayer.setSurface(surface);
                    mediaPlayer.setScreenOnWhilePlaying(true);
                    // Returns at once; onPrepared arrives later, once the stream is ready.
                    mediaPlayer.prepareAsync();
                } catch (Throwable e) {
                    // A failed setup reaches jzvd as an error, so the view does not stay preparing.
                    e.printStackTrace();
                    // mediaPlayer may still be null if the constructor threw, but onError only
                    // passes what and extra on to jzvd.
                    onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                }
            }
        });
    }

    @Override
    public void start() {
        // Guarded because start can come before prepare's runnable has created the player.
        if (mediaPlayer != null) {
            Log_e4a.i("内核_播放流程", "开始播放");
            mediaPlayer.start();
        }
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    /**
     * PlaybackParams exist from Android 6.0; below it the speed stays as it is.
     */
    @Override
    public void setSpeed(float speed) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(speed));
        }
    }

    @Override
    protected void seekTo(long time) {
        // The cast to int wraps times above Integer.MAX_VALUE ms, about 24.8 days; currentPosition
        // keeps the target for getCurrentPosition.
        mediaPlayer.seekTo((int) time);
        currentPosition = time;
    }

    @Override
    public void release() {
        super.release();
        // Does nothing unless a player exists, so a second release in a row is harmless.
        if (mMediaHandler != null && mMediaHandlerThread != null && mediaPlayer != null) {
            // Read before mediaPlayer is cleared, so getCurrentPosition still answers with this
            // value afterwards.
            currentPosition = mediaPlayer.getCurrentPosition();
            Log_e4a.i(TAG, "内核_被释放" + "[" + this.hashCode() + "] ");
            // Copied into locals because a following prepare replaces the fields before the posted
            // teardown runs.
            final HandlerThread tmpHandlerThread = mMediaHandlerThread;
            final MediaPlayer tmpMediaPlayer = mediaPlayer;
            final Surface tmpSurface = surface;
            SAVED_SURFACE = null;
            mMediaHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Detaches the surface before releasing the player, frees the Surface, then
                    // quits the thread last so this runnable can finish on it.
                    tmpMediaPlayer.setSurface(null);
                    tmpMediaPlayer.release();
                    if (tmpSurface != null) {
                        tmpSurface.release();
                    }
                    tmpHandlerThread.quit();
                }
            });
            // Cleared on the caller's thread at once, while the real release is still queued.
            mediaPlayer = null;
        }
    }

    @Override
    public boolean switchUrl() {
        // prepare wraps the texture in a Surface, so without one there is nothing to draw to and
        // the switch is refused.
        if (jzvd.textureView.getSurfaceTexture() == null) {
            return false;
        }
        prepare();
        // True means the new player has been queued, not that it is playing.
        return true;
    }

    @Override
    public long getCurrentPosition() {
        if (mediaPlayer == null) {
            return currentPosition;
        }
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public long getSelectedTrack(int trackType) {
        if (mediaPlayer == null) {
            return -1;
        }
        return mediaPlayer.getSelectedTrack(trackType);
    }

    @Override
    public long getDuration() {
        return mediaPlayer.getDuration();
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        mediaPlayer.setVolume(leftVolume, rightVolume);
    }

    /**
     * trackId indexes MediaPlayer's track list. A track of another type gives false; an id out of
     * range, or no player, throws and ends in false.
     */
    @Override
    public boolean selectMetaTrack(int trackType, int trackId) {
        try {
            // The type check comes first; for example, asking for trackId 2 as audio when track 2
            // is a text track gives false.
            if (mediaPlayer.getTrackInfo()[trackId].getTrackType() != trackType) {
                return false;
            }
            // A track that is already selected gives true without calling selectTrack again.
            if (getSelectedTrack(trackType) == trackId) {
                return true;
            }
            mediaPlayer.selectTrack(trackId);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        // The parameter is the player that prepared, not the field, and the track list is read
        // from it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The track list goes to jzvd before onPrepared; a failure while reading it is
                    // swallowed so onPrepared still follows.
                    if (!staticTrack) {
                        MediaPlayer.TrackInfo[] trackInfos = mediaPlayer.getTrackInfo();
                        if (trackInfos != null) {
                            jzvd.onTrackInfo(trackInfos, MediaPlayer.TrackInfo.class);
                        }
                    }
                } catch (Exception ignored) {
                }
                jzvd.onPrepared();
            }
        });
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                jzvd.onCompletion();
            }
        });
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, final int percent) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // percent runs from 0 to 100; the class tells jzvd which engine sent it.
                jzvd.setBufferProgress(percent, JZMediaSystem.class);
            }
        });
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                jzvd.onSeekComplete();
            }
        });
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, final int what, final int extra) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                jzvd.onError(what, extra);
            }
        });
        // True tells MediaPlayer the error was handled, so it does not follow with onCompletion.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, final int what, final int extra) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                jzvd.onInfo(what, extra);
            }
        });
        // False leaves the info marked as not handled.
        return false;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, final int width, final int height) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                jzvd.onVideoSizeChanged(width, height);
            }
        });
    }

    @Override
    public void setSurface(Surface surface) {
        mediaPlayer.setSurface(surface);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        initSurface(surfaceTexture);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // False keeps the SurfaceTexture alive after the view is destroyed, so it can be used
        // again instead of being released by the TextureView.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }
}
