package com.calnero.play;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.calnero.play.view.MyLinearLayout;
import com.calnero.play.view.RelativeLayouts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import tv.danmaku.ijk.media.player.misc.ITrackInfo;

/** The player as the host drives it, one test for each of its uses. */
@RunWith(RobolectricTestRunner.class)
public class JzvdStdTest extends PlayerHarness {

    static void advance(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    long saved(String url) {
        return JZUtils.getSavedProgress(activity, url);
    }

    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        jzvd.textureViewContainer.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    void swipe(float x, float y, float toX, float toY) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, toX, toY);
        touch(MotionEvent.ACTION_UP, toX, toY);
    }

    @Test
    public void playsWithTheSystemEngine() throws Exception {
        jzvd.startButton.performClick();
        assertEquals(Jzvd.STATE_PREPARING, jzvd.state);
        assertEquals(View.VISIBLE, jzvd.loadingProgressBar.getVisibility());
        surface(jzvd);
        assertTrue(jzvd.mediaInterface instanceof JZMediaSystem);
        assertEquals(View.GONE, jzvd.loadingProgressBar.getVisibility());
        assertArrayEquals(new Object[]{URL}, last.get("onStatePlaying"));

        advance(30_000);
        waitFor(() -> jzvd.currentPosition >= 30_000);
        assertEquals(30, jzvd.progressBar.getProgress());
        assertEquals("00:30", jzvd.currentTimeTextView.getText().toString());
        assertEquals("01:40", jzvd.totalTimeTextView.getText().toString());
        assertArrayEquals(new Object[]{30, jzvd.currentPosition, 100_000L, URL}, last.get("onProgress"));
    }

    @Test
    public void noUrlOnlyToasts() {
        jzvd.setUp(new JZDataSource(null), Jzvd.SCREEN_NORMAL);
        jzvd.startButton.performClick();
        assertEquals("播放地址无效", ShadowToast.getTextOfLatestToast());
        assertEquals(Jzvd.STATE_NORMAL, jzvd.state);
        assertNull(jzvd.mediaInterface);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(last.isEmpty());
    }

    @Test
    public void offWifiAsksFirst() {
        Jzvd.WIFI_TIP_DIALOG_SHOWED = false;
        jzvd.startButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertEquals(Jzvd.STATE_NORMAL, jzvd.state);

        jzvd.startButton.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(Jzvd.WIFI_TIP_DIALOG_SHOWED);
        assertEquals(Jzvd.STATE_PREPARING, jzvd.state);
    }

    @Test
    public void pauseSavesAndTheNextPlayRestores() throws Exception {
        play(jzvd);
        advance(20_000);
        waitFor(() -> jzvd.currentPosition >= 20_000);
        jzvd.startButton.performClick();
        assertEquals(Jzvd.STATE_PAUSE, jzvd.state);
        assertArrayEquals(new Object[]{URL}, last.get("onStatePause"));
        long saved = saved(URL);
        assertEquals(jzvd.currentPosition, saved);
        long paused = position(jzvd);
        advance(5_000);
        assertEquals(paused, position(jzvd));

        jzvd.startButton.performClick();
        assertEquals(Jzvd.STATE_PLAYING, jzvd.state);
        Jzvd.releaseAllVideos();

        JzvdStd next = player(URL);
        play(next);
        waitFor(() -> position(next) >= saved);
    }

    @Test
    public void seeksByTheBarAndByFullScreenSwipes() throws Exception {
        play(jzvd);
        jzvd.progressBar.setProgress(50);
        jzvd.onStopTrackingTouch(jzvd.progressBar);
        waitFor(() -> position(jzvd) >= 50_000);
        assertEquals(50_000, saved(URL));
        waitFor(() -> last.containsKey("onSeekComplete"));

        jzvd.clickFullscreen();
        // Back by 30% of the width: 30 s of the 100 s.
        int width = jzvd.mScreenWidth;
        swipe(width - 10, 300, width - 10 - width * 3 / 10, 300);
        waitFor(() -> position(jzvd) / 1000 == 20);
        assertEquals(20, jzvd.progressBar.getProgress());

        AudioManager audio = jzvd.mAudioManager;
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        swipe(width - 10, 300, width - 10, 200);//右侧上滑: 音量
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 0);
        swipe(10, 300, 10, 200);//左侧上滑: 亮度
        assertTrue(activity.getWindow().getAttributes().screenBrightness > 0);
        assertEquals(20, position(jzvd) / 1000);
    }

    @Test
    public void fullScreenMovesTheBoxAndAsksTheOrientation() {
        assertFalse(new MyLinearLayout(activity).isFullScreen());//未加入布局
        View box = (View) jzvd.getParent();
        answers.put("onRequestDirection", ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        jzvd.clickFullscreen();
        assertSame(activity.getWindow().getDecorView(), box.getParent());
        assertEquals(Jzvd.SCREEN_FULLSCREEN, jzvd.screen);
        assertEquals(Jzvd.FULLSCREEN_ORIENTATION, last.get("onRequestDirection")[1]);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(last.containsKey("onFullScreen"));

        answers.remove("onRequestDirection");
        answers.put("clickBack", false);//宿主自己处理返回
        View back = jzvd.findViewById(R.id.back);
        back.performClick();
        assertSame(activity.getWindow().getDecorView(), box.getParent());

        answers.remove("clickBack");
        back.performClick();
        assertSame(content(), box.getParent());
        assertEquals(Jzvd.SCREEN_NORMAL, jzvd.screen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(1, (int) calls.get("onExitScreen"));
        // the layout is kept while it is in a window, across the moves, and let go when it leaves
        assertSame(jzvd.layout_std, RelativeLayouts.relativeLayouts);
        content().removeView(box);
        assertNull(RelativeLayouts.relativeLayouts);
    }

    @Test
    public void completionLeavesFullScreenAndErrorsRelease() throws Exception {
        play(jzvd);
        jzvd.onInfo(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);//缓冲开始
        assertEquals(Jzvd.STATE_PREPARING_PLAYING, jzvd.state);
        assertEquals(View.VISIBLE, jzvd.loadingProgressBar.getVisibility());
        jzvd.onInfo(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        assertEquals(Jzvd.STATE_PLAYING, jzvd.state);
        assertEquals(View.GONE, jzvd.loadingProgressBar.getVisibility());
        jzvd.setBufferProgress(50, JZMediaSystem.class);
        assertArrayEquals(new Object[]{50, "00:50"}, last.get("onBufferProgress"));

        jzvd.clickFullscreen();
        jzvd.progressBar.setProgress(100);//拖到结尾
        jzvd.onStopTrackingTouch(jzvd.progressBar);
        waitFor(() -> jzvd.state == Jzvd.STATE_NORMAL);
        assertArrayEquals(new Object[]{URL}, last.get("onAutoCompletion"));
        assertSame(content(), ((View) jzvd.getParent()).getParent());
        assertEquals(Jzvd.SCREEN_NORMAL, jzvd.screen);
        assertEquals(0, saved(URL));

        play(jzvd);
        int[][] ignored = {{38, 0}, {1, -38}, {1, -19}};
        for (int[] error : ignored) {
            jzvd.onError(error[0], error[1]);
            assertEquals(Jzvd.STATE_PLAYING, jzvd.state);
        }
        jzvd.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertEquals(Jzvd.STATE_ERROR, jzvd.state);
        assertNull(((JZMediaSystem) jzvd.mediaInterface).mediaPlayer);
        assertEquals(URL, last.get("onStateError")[0]);
        assertEquals(JZMediaSystem.class.getName(), last.get("onStateError")[1]);
    }

    @Test
    public void changeUrlReleaseAllAndAudioFocusLoss() throws Exception {
        play(jzvd);
        ShadowAudioManager audio = shadowOf(jzvd.mAudioManager);
        ShadowAudioManager.AudioFocusRequest focus = audio.getLastAudioFocusRequest();
        jzvd.changeUrl(new JZDataSource(URL2), 30_000);
        assertEquals(Jzvd.STATE_PREPARING, jzvd.state);
        surface(jzvd);
        assertArrayEquals(new Object[]{URL2}, last.get("onStatePlaying"));
        waitFor(() -> position(jzvd) >= 30_000);
        assertNotSame(focus, audio.getLastAudioFocusRequest());//焦点重新申请

        Jzvd.releaseAllVideos();
        assertNull(Jzvd.CURRENT_JZVD);
        assertEquals(Jzvd.STATE_NORMAL, jzvd.state);
        assertNull(((JZMediaSystem) jzvd.mediaInterface).mediaPlayer);

        play(jzvd);
        player(URL2);//播放中新建的播放器不取代当前播放器
        shadowOf(jzvd.mAudioManager).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertNull(Jzvd.CURRENT_JZVD);
        assertEquals(Jzvd.STATE_NORMAL, jzvd.state);
    }

    @Test
    public void ijkChosenByTheListenerWithOptions() throws Exception {
        File playlist = File.createTempFile("list", ".m3u8");
        playlist.deleteOnExit();
        Files.write(playlist.toPath(), "#EXTM3U\n#EXTINF:10,\na.ts\n#EXTINF:20.5,\nb.ts\n".getBytes("UTF-8"));
        JZDataSource.IJK_OPTIONS.add(new IjkOption(1, "user_agent", "e4a"));
        JZMediaInterface.staticTrack = false;
        answers.put("getMediaInterfaceClass", JZMediaIjk.class);
        jzvd.setUp(new JZDataSource("file://" + playlist), Jzvd.SCREEN_NORMAL, null);
        play(jzvd);

        JZMediaIjk ijk = (JZMediaIjk) jzvd.mediaInterface;
        assertEquals(30_500, ijk.getDuration());
        Map<String, Object> options = ijk.ijkMediaPlayer.options;
        assertEquals("e4a", options.get("1:user_agent"));
        assertFalse(options.containsKey("4:min-frames"));
        assertEquals(ITrackInfo.class, last.get("onTrackInfo")[1]);
        assertTrue(ijk.selectMetaTrack(2, 1));
        assertFalse(ijk.selectMetaTrack(2, 0));
    }

    @Test
    public void speedLabelTellsTheListener() throws Exception {
        ShadowTrafficStats.setTotalRxBytes(12 * 1024);
        waitFor(() -> "12 kb/s".equals(jzvd.netSeep_content.getText().toString()));
        assertArrayEquals(new Object[]{12}, last.get("onNetSeep"));
    }

    @Test
    public void touchesReachTheHost() throws Exception {
        play(jzvd);
        answers.put("onAction_Dow", false);
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        assertFalse(jzvd.mTouchingProgressBar);
        answers.remove("onAction_Dow");
        touch(MotionEvent.ACTION_UP, 100, 100);
        advance(400);
        assertTrue(last.containsKey("onSingleTapConfirmed"));
        assertEquals(View.INVISIBLE, jzvd.bottomContainer.getVisibility());
        assertEquals(View.INVISIBLE, jzvd.topContainer.getVisibility());

        touch(MotionEvent.ACTION_DOWN, 100, 100);
        assertTrue(jzvd.mTouchingProgressBar);
        advance(1_000);
        assertTrue(last.containsKey("onLongPress"));
        touch(MotionEvent.ACTION_UP, 100, 100);

        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_UP, 100, 100);
        advance(100);
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_UP, 100, 100);
        assertTrue(last.containsKey("onDoubleTap"));
        assertEquals(Jzvd.STATE_PAUSE, jzvd.state);//双击暂停
    }
}
