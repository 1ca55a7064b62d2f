/*
 * Builds an activity holding a JzvdStd and sets the player up on the address from the url system
 * property. It then starts the player with a click, hands it a surface and lets it run for about
 * five seconds while a logging listener prints each callback.
 */
package com.calnero.play.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.ViewGroup;

import com.calnero.play.JZDataSource;
import com.calnero.play.JZMediaIjk;
import com.calnero.play.Jzvd;
import com.calnero.play.JzvdStd;
import com.calnero.play.ListeningState;
import com.calnero.play.view.MyLinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;

/**
 * The E4A app's part, with Robolectric as the device: plays -Durl=... with JZMediaIjk through the
 * local m3u8 proxy and prints every listener call.
 * Run: mvn test -Dtest=PlayerExample -Durl=http://127.0.0.1:8000/index.m3u8
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {

    @Test
    public void play() throws Exception {
        // setup() takes the activity through its create, start and resume steps.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MyLinearLayout box = new MyLinearLayout(activity);
        JzvdStd jzvd = new JzvdStd(activity);
        box.addView(jzvd, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 600));
        activity.setContentView(box);

        // A dynamic proxy implements ListeningState. It prints each call and answers
        // getMediaInterfaceClass with JZMediaIjk, so the player uses that engine; it returns false
        // for boolean methods and null for the rest.
        jzvd.setListeningState((ListeningState) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{ListeningState.class}, (proxy, method, args) -> {
                    System.out.println("listener." + method.getName() + (args == null ? "()" : Arrays.toString(args)));
                    if (method.getName().equals("getMediaInterfaceClass")) return JZMediaIjk.class;
                    return method.getReturnType() == boolean.class ? false : null;
                }));
        JZDataSource source = new JZDataSource(System.getProperty("url"));
        source.mLocalProxyEnable = true;
        jzvd.setUp(source, Jzvd.SCREEN_NORMAL, null);
        Jzvd.WIFI_TIP_DIALOG_SHOWED = true; // the user has agreed to play off Wi-Fi
        jzvd.startButton.performClick();

        // The device gives the player's texture its surface.
        SurfaceTexture surface = new SurfaceTexture(0);
        jzvd.textureView.setSurfaceTexture(surface);
        jzvd.mediaInterface.onSurfaceTextureAvailable(surface, 1280, 720);

        // Each of the fifty rounds sleeps 100 ms of real time, giving work off the main thread
        // time to run, then idles the main looper for 100 ms so anything posted back to it is
        // delivered.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        Jzvd.releaseAllVideos();
    }
}
