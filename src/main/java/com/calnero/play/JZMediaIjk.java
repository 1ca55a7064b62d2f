/*
 * Plays media for a Jzvd view through an IjkMediaPlayer, behind the JZMediaInterface contract.
 * prepare() first releases any earlier player, then starts a fresh HandlerThread. On that thread
 * it creates the player, applies options, registers this object as every listener, binds the
 * view's TextureView surface and calls prepareAsync. The player's callbacks are each reposted
 * through handler, which prepare() creates on its calling thread, and only then reach jzvd.
 * release() hands the old player, surface and thread to the old media handler for disposal and
 * clears the field at once, so later position and track queries fall back to cached values.
 */
package com.calnero.play;

import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.calnero.util.Log_e4a;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.IjkTimedText;
import tv.danmaku.ijk.media.player.misc.ITrackInfo;
import tv.danmaku.ijk.media.player.misc.IjkTrackInfo;

/**
 * A single object acts as every player listener, so each event the player raises comes back to
 * this instance.
 */
public class JZMediaIjk extends JZMediaInterface implements IMediaPlayer.OnPreparedListener, IMediaPlayer.OnVideoSizeChangedListener,
        IMediaPlayer.OnCompletionListener, IMediaPlayer.OnErrorListener, IMediaPlayer.OnInfoListener, IMediaPlayer.OnBufferingUpdateListener,
        IMediaPlayer.OnSeekCompleteListener, IMediaPlayer.OnTimedTextListener {

    public static final String TAG = "JZMediaIjk";
    /**
     * Created on the media thread inside prepare's runnable and set to null by release. pause,
     * isPlaying, seekTo, getDuration, setVolume and setSurface call it directly, so they need that
     * runnable to have run.
     */
    IjkMediaPlayer ijkMediaPlayer;
    /**
     * Kept so release can free the Surface together with the player that draws into it.
     */
    private Surface surface;
    /**
     * Filled only in onPrepared, and only when staticTrack is false. selectMetaTrack uses
     * positions in this array as track ids.
     */
    private ITrackInfo[] iTrackInfos;

    /**
     * Each instance adds itself to the shared Jzvd.JZ_MEDIA_INTERFACE_LIST.
     */
    public JZMediaIjk(Jzvd jzvd) {
        super(jzvd);
        Jzvd.JZ_MEDIA_INTERFACE_LIST.add(this);
        Log_e4a.i("内核_播放流程","IJK被实例化__5");
    }

    @Override
    public void prepare() {
        Log_e4a.i("内核_播放流程","开始准备"+"[" + this.hashCode() + "] ");
        release();
        mMediaHandlerThread = new HandlerThread("JZVD");
        mMediaHandlerThread.start();
        mMediaHandler = new Handler(mMediaHandlerThread.getLooper());
        // Bound to the looper of whichever thread calls prepare. Every player callback below is
        // posted here, so jzvd is notified on that thread.
        handler = new Handler();
        mMediaHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Log_e4a.i(TAG,"内核_被初始化"+"[" + this.hashCode() + "] ");
                    ijkMediaPlayer = new IjkMediaPlayer();
                    // MEDIACODEC at its default of 2 sets "mediacodec" to 0; any other value sets
                    // it to 1.
                    ijkMediaPlayer.setOption(4, "mediacodec", (JZMediaInterface.MEDIACODEC == 2) ? 0 : 1);
                    if (jzvd.DealWithSilent == 1) {
                        // 524288 bytes is 512 KiB, applied only when DealWithSilent is 1.
                        ijkMediaPlayer.setOption(1, "probesize", 524288);
                    }
                    // A non-empty IJK_OPTIONS list replaces the whole default set in the else
                    // branch; the defaults and the custom options are never combined.
                    if (JZDataSource.IJK_OPTIONS.size() > 0) {
                        for (IjkOption option : JZDataSource.IJK_OPTIONS) {
                            if (option.value instanceof String) {
                                ijkMediaPlayer.setOption(option.category, option.name, (String) option.value);
                            } else {
                                // Values must be String or Long. Any other type throws
                                // ClassCastException, the catch below reports it as an error,
                                // and prepareAsync is never reached.
                                ijkMediaPlayer.setOption(option.category, option.name, (Long) option.value);
                            }
                        }
                    } else {
                        ijkMediaPlayer.setOption(4, "min-frames", 600);
                        //跳过环路滤波
                        ijkMediaPlayer.setOption(2, "skip_loop_filter", 48);
                        ijkMediaPlayer.setOption(1, "analyzemaxduration", 100L);
                        ijkMediaPlayer.setOption(4, "soundtouch", 1L);
                        ijkMediaPlayer.setOption(1, "flush_packets", 1L);
                        ijkMediaPlayer.setOption(4, "packet-buffering", 0L);
                        ijkMediaPlayer.setOption(4, "packet-buffering", 1L);
                        ijkMediaPlayer.setOption(4, "framedrop", 1L);
                        ijkMediaPlayer.setOption(4, "subtitle", 1L);
                        ijkMediaPlayer.setOption(4, "render-wait-start", 1L);
                        ijkMediaPlayer.setOption(4, "opensles", 0);
                        ijkMediaPlayer.setOption(4, "overlay-format", 842225234);

                        ijkMediaPlayer.setOption(4, "start-on-prepared", 0);
                        ijkMediaPlayer.setOption(1, "http-detect-range-support", 0);
                        // 60 * 1024 * 1024 = 62,914,560 bytes; the next line's 60 * 1000 gives
                        // 60000.
                        ijkMediaPlayer.setOption(4, "max-buffer-size", 60 * 1024 * 1024);
                        ijkMediaPlayer.setOption(4, "max_cached_duration", 60 * 1000);
                        ijkMediaPlayer.setOption(1, "dns_cache_clear", 1);
                        // RTSP is carried over TCP, and the next option prefers TCP as well.
                        ijkMediaPlayer.setOption(1, "rtsp_transport", "tcp");
                        ijkMediaPlayer.setOption(1, "rtsp_flags", "prefer_tcp");
                        ijkMediaPlayer.setOption(1, "fflags", "fastseek");

                        ijkMediaPlayer.setOption(4, "enable-accurate-seek", 1);
                    }
                    // Listeners are attached before prepareAsync, so the prepared, error and info
                    // events it triggers are not missed.
                    ijkMediaPlayer.setOnPreparedListener(JZMediaIjk.this);
                    ijkMediaPlayer.setOnVideoSizeChangedListener(JZMediaIjk.this);
                    ijkMediaPlayer.setOnCompletionListener(JZMediaIjk.this);
                    ijkMediaPlayer.setOnErrorListener(JZMediaIjk.this);
                    ijkMediaPlayer.setOnInfoListener(JZMediaIjk.this);
                    ijkMediaPlayer.setOnBufferingUpdateListener(JZMediaIjk.this);
                    ijkMediaPlayer.setOnSeekCompleteListener(JZMediaIjk.this);
                    ijkMediaPlayer.setOnTimedTextListener(JZMediaIjk.this);
                    // getUri also sets VIDEO_TYPE and may swap an m3u8 address for a local proxy
                    // address. Request headers come from the data source.
                    ijkMediaPlayer.setDataSource(getUri().toString(), jzDataSource.headerMap);
                    // A Surface cannot be built without a texture; switchUrl checks for a null
                    // texture before calling prepare.
                    surface = new Surface(jzvd.textureView.getSurfaceTexture());
                    ijkMediaPlayer.setSurface(surface);
                    ijkMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    ijkMediaPlayer.setScreenOnWhilePlaying(true);
                    // This returns at once; readiness arrives later through onPrepared.
                    ijkMediaPlayer.prepareAsync();
                } catch (Throwable e) {
                    // A failed setup reaches jzvd as an error, so the view does not stay preparing.
                    e.printStackTrace();
                    // ijkMediaPlayer may still be null here if its constructor threw. onError only
                    // passes what and extra on, so the null player does no harm on this path.
                    onError(ijkMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                }
            }
        });
    }

    @Override
    public void start() {
        if (ijkMediaPlayer != null) {
            Log_e4a.i("内核_播放流程","开始播放");
            ijkMediaPlayer.start();
        }
    }

    @Override
    public void pause() {
        ijkMediaPlayer.pause();
    }

    @Override
    public boolean isPlaying() {
        return ijkMediaPlayer.isPlaying();
    }

    @Override
    public void setSpeed(float speed) {
    }

    @Override
    protected void seekTo(long time) {
        ijkMediaPlayer.seekTo(time);
        // The target is cached so that getCurrentPosition has a value to return once the player
        // reference has been cleared.
        currentPosition = time;
    }

    @Override
    public void release() {
        super.release();
        Log_e4a.i("内核_播放流程","开始检测是否需要释放"+"[" + this.hashCode() + "] ");
        // On the first prepare these are all null, so only super.release runs and there is nothing
        // to dispose.
        if (mMediaHandler != null && mMediaHandlerThread != null && ijkMediaPlayer != null) {
            // The last position is captured before the reference is dropped, so getCurrentPosition
            // can keep reporting it.
            currentPosition = ijkMediaPlayer.getCurrentPosition();
            Log_e4a.i(TAG,"内核_被释放"+"[" + this.hashCode() + "] ");
            final HandlerThread tmpHandlerThread = mMediaHandlerThread;
            final IjkMediaPlayer tmpMediaPlayer = ijkMediaPlayer;
            final Surface tmpSurface = surface;
            // Clearing the saved texture makes the next initSurface call prepare again instead of
            // reattaching the old texture.
            SAVED_SURFACE = null;
            // the old player is released on its own handler thread
            mMediaHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The surface is detached before the player is released and freed after it.
                    // The thread is quit last, because this runnable is itself running on that
                    // thread.
                    tmpMediaPlayer.setSurface(null);
                    tmpMediaPlayer.release();
                    if (tmpSurface != null) {
                        tmpSurface.release();
                    }
                    tmpHandlerThread.quit();
                }
            });
            // The field is cleared on the caller's thread immediately, so start and the query
            // methods see no player even while disposal is still pending.
            ijkMediaPlayer = null;
        }
    }

    @Override
    public boolean switchUrl() {
        // Returning false without preparing avoids building a Surface from a missing texture.
        if (jzvd.textureView.getSurfaceTexture() == null) {
            return false;
        }
        prepare();
        return true;
    }

    @Override
    public long getCurrentPosition() {
        if (ijkMediaPlayer == null) {
            return currentPosition;
        }
        return ijkMediaPlayer.getCurrentPosition();
    }

    @Override
    public long getSelectedTrack(int trackType) {
        if (ijkMediaPlayer == null) {
            // -1 means no player exists, either before preparation finishes or after release.
            return -1;
        }
        return ijkMediaPlayer.getSelectedTrack(trackType);
    }

    @Override
    public long getDuration() {
        return ijkMediaPlayer.getDuration();
    }

    @Override
    public void setVolume(float left, float right) {
        ijkMediaPlayer.setVolume(left, right);
    }

    @Override
    public boolean selectMetaTrack(int trackType,int trackId) {
        try {
            // trackId indexes iTrackInfos. If the array is null (staticTrack true) or the index is
            // out of range, the access throws and the catch returns false. For example, trackId 2
            // with two entries returns false. A type mismatch also gives false, and a track that
            // is already selected gives true without calling selectTrack.
            if (((IjkTrackInfo)iTrackInfos[trackId]).getTrackType() != trackType){
                return false;
            }
            if (getSelectedTrack(trackType)==trackId){
                return true;
            }
            ijkMediaPlayer.selectTrack(trackId);
            return true;
        } catch (Throwable e){
            return false;
        }
    }

    @Override
    public void onPrepared(final IMediaPlayer iMediaPlayer) {
        // Track info is read before jzvd.onPrepared, so the view already has the tracks when it is
        // told playback is ready. Any failure while reading them is swallowed, so onPrepared is
        // still delivered.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!staticTrack){
                        iTrackInfos = iMediaPlayer.getTrackInfo();
                        if (iTrackInfos != null){
                            jzvd.onTrackInfo(iTrackInfos,ITrackInfo.class);
                        }
                    }
                } catch (Exception ignored){}
                jzvd.onPrepared();
            }
        });
    }


    @Override
    public void onCompletion(IMediaPlayer iMediaPlayer) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                jzvd.onCompletion();
            }
        });
    }

    @Override
    public void onBufferingUpdate(IMediaPlayer iMediaPlayer, final int percent) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                jzvd.setBufferProgress(percent,JZMediaIjk.class);
            }
        });
    }

    @Override
    public void onSeekComplete(IMediaPlayer iMediaPlayer) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                jzvd.onSeekComplete();
            }
        });
    }

    @Override
    public boolean onError(IMediaPlayer iMediaPlayer, final int what, final int extra) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                jzvd.onError(what,extra);
            }
        });
        return true;
    }

    @Override
    public boolean onInfo(IMediaPlayer iMediaPlayer, final int what, final int extra) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                jzvd.onInfo(what, extra);
            }
        });
        return false;
    }

    @Override
    public void onVideoSizeChanged(final IMediaPlayer iMediaPlayer, int width, int height, int sarNum, int sarDen) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The size is read from the player when the runnable runs, not taken from the
                // width and height arguments. The sample aspect ratio values are not used.
                jzvd.onVideoSizeChanged(iMediaPlayer.getVideoWidth(), iMediaPlayer.getVideoHeight());
            }
        });
    }

    @Override
    public void onTimedText(IMediaPlayer iMediaPlayer, IjkTimedText ijkTimedText) {

    }

    @Override
    public void setSurface(Surface surface) {
        ijkMediaPlayer.setSurface(surface);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // The base initSurface either saves this texture and prepares, or puts the saved texture
        // back on the view.
        initSurface(surfaceTexture);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Under the TextureView contract, returning false means the view does not release the
        // texture itself. It therefore stays usable for initSurface to restore through
        // SAVED_SURFACE.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }
}
