package com.calnero.play;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.ViewGroup;

import com.calnero.play.view.MyLinearLayout;
import com.e4a.runtime.parameters.BooleanReferenceParameter;
import com.e4a.runtime.parameters.IntegerReferenceParameter;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The E4A app's part: an activity, a MyLinearLayout holding a JzvdStd, a listener that records
 * its calls, and the device (a 100 s video, a surface, the first frame).
 */
abstract class PlayerHarness {
    static final String URL = "http://127.0.0.1/a.mp4";
    static final String URL2 = "http://127.0.0.1/b.mp4";

    Activity activity;
    JzvdStd jzvd;
    /** The arguments of the last call, by method name. */
    final Map<String, Object[]> last = new HashMap<>();
    /** How many times each method was called. */
    final Map<String, Integer> calls = new HashMap<>();
    /** What the listener writes back (flag, orientation) or returns (engine), by method name. */
    final Map<String, Object> answers = new HashMap<>();
    final ListeningState listener = (ListeningState) Proxy.newProxyInstance(ListeningState.class.getClassLoader(),
            new Class[]{ListeningState.class}, (proxy, m, a) -> {
                Object[] args = a == null ? new Object[0] : a;
                Object answer = answers.get(m.getName());
                last.put(m.getName(), args);
                calls.merge(m.getName(), 1, Integer::sum);
                if (answer instanceof Boolean) {
                    ((BooleanReferenceParameter) args[0]).set((Boolean) answer);
                } else if (answer instanceof Integer) {
                    ((IntegerReferenceParameter) args[0]).set((Integer) answer);
                }
                return m.getReturnType() == Class.class ? answer : null;
            });

    @Before
    public void setUpPlayer() {
        Jzvd.CURRENT_JZVD = null;
        Jzvd.WIFI_TIP_DIALOG_SHOWED = true;
        Jzvd.backUpBufferState = -1;
        JZMediaInterface.SAVED_SURFACE = null;
        JZMediaInterface.liveStreaming = false;
        JZMediaInterface.staticTrack = true;
        JZDataSource.IJK_OPTIONS.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100_000, 0));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        jzvd = player(URL);
    }

    JzvdStd player(String url) {
        MyLinearLayout box = new MyLinearLayout(activity);
        JzvdStd player = new JzvdStd(activity);
        box.addView(player);
        content().addView(box);
        player.setListeningState(listener);
        player.setUp(new JZDataSource(url), Jzvd.SCREEN_NORMAL);
        return player;
    }

    ViewGroup content() {
        return activity.findViewById(android.R.id.content);
    }

    /** The start click, then the surface the device would give. */
    void play(JzvdStd player) throws Exception {
        player.startButton.performClick();
        surface(player);
    }

    void surface(JzvdStd player) throws Exception {
        SurfaceTexture texture = new SurfaceTexture(0);
        player.textureView.setSurfaceTexture(texture);
        player.mediaInterface.onSurfaceTextureAvailable(texture, 320, 180);
        waitFor(() -> player.state == Jzvd.STATE_PREPARED || player.state == Jzvd.STATE_PLAYING);
        if (player.mediaInterface instanceof JZMediaSystem) {//第一帧画面
            shadowOf(((JZMediaSystem) player.mediaInterface).mediaPlayer).invokeInfoListener(3, 0);
        }
        waitFor(() -> player.state == Jzvd.STATE_PLAYING);
    }

    long position(JzvdStd player) {
        return player.mediaInterface.getCurrentPosition();
    }

    /** Runs the main looper until the condition holds; the engines call back from their threads. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }
}
