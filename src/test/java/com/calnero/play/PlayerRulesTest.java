/*
 * Runs under Robolectric on the player fixture inherited from PlayerHarness, checking the time
 * text, per-address resume on the first play, and how seeks treat negative targets and live
 * streams.
 */
package com.calnero.play;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The rules that playback rests on. */
@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest extends PlayerHarness {

    @Test
    public void timeTextGainsHoursFromOneHour() {
        // 59,999 ms truncates to 59 seconds rather than rounding up; 3,599,999 ms is the last
        // value in mm:ss form, and 3,600,000 ms adds the hour field.
        assertEquals("00:59", JZUtils.stringForTime(59_999));
        assertEquals("59:59", JZUtils.stringForTime(3_599_999));
        assertEquals("01:00:00", JZUtils.stringForTime(3_600_000));
    }

    /** Each URL keeps its own position; past 90% of the video, or past its end, the first play starts over. */
    @Test
    public void firstPlayResumesUpTo90PercentPerUrl() throws Exception {
        // A saved 91 s restarts while 90 s resumes, so the cutoff lies between these two saved
        // positions.
        JZUtils.saveProgress(activity, URL, 91_000);
        JZUtils.saveProgress(activity, URL2, 90_000);
        play(jzvd);
        assertEquals(0, position(jzvd) / 1000);
        Jzvd.releaseAllVideos();

        JzvdStd other = player(URL2);
        play(other);
        waitFor(() -> position(other) / 1000 == 90);
        Jzvd.releaseAllVideos();

        // At 150 s the saved position lies past the video's end, which is the second restart case.
        JZUtils.saveProgress(activity, URL, 150_000);
        JzvdStd third = player(URL);
        play(third);
        ShadowLooper.idleMainLooper();
        assertEquals(Jzvd.STATE_PLAYING, third.state);
        assertEquals(0, position(third) / 1000);
    }

    @Test
    public void seekClampsBelowZeroAndSkipsLiveStreams() throws Exception {
        play(jzvd);
        ShadowLooper.idleMainLooper(10_000, TimeUnit.MILLISECONDS);
        jzvd.mediaInterface.seekTos(-500, getClass(), "test");
        waitFor(() -> position(jzvd) / 1000 == 0);

        ShadowLooper.idleMainLooper(10_000, TimeUnit.MILLISECONDS);
        // The looper has moved playback from the clamped 0 to 10 s; with liveStreaming set, the 50
        // s seek is ignored and the position stays at 10.
        JZMediaInterface.liveStreaming = true;
        jzvd.mediaInterface.seekTos(50_000, getClass(), "test");
        assertEquals(10, position(jzvd) / 1000);
    }
}
