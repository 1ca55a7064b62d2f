package com.calnero.play.util;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Measures the download speed once a second and sends it to the handler: the Bundle holds "down",
 * the text (for example "12 kb/s"), and "speed", the same number as an int in kb/s.
 */
public class NetWorkSpeedUtils {
    private Handler mHandler;
    private long lastTotalRxBytes = 0;

    /**
     * context is not kept; only the handler is.
     */
    public NetWorkSpeedUtils(Context context, Handler mHandler) {
        this.mHandler = mHandler;
    }

    /**
     * Bytes received by the whole device since boot; 0 where the device does not count them.
     */
    private long getTotalRxBytes() {
        long bytes = TrafficStats.getTotalRxBytes();
        return bytes == TrafficStats.UNSUPPORTED ? 0 : bytes;
    }

    /**
     * The timer never stops; its thread is a daemon so that it keeps no process alive.
     */
    public void startShowNetSpeed() {
        // The baseline is taken at start, so the first report covers just the first second.
        lastTotalRxBytes = getTotalRxBytes();
        // Each call starts another timer, and every timer keeps sending.
        new Timer(true).schedule(new TimerTask() {
            @Override
            public void run() {
                showNetSpeed();
            }
        }, 1000, 1000);
    }

    private void showNetSpeed() {
        long nowTotalRxBytes = getTotalRxBytes();
        // Bytes of the last second, in kb. For example, 12288 bytes give 12.
        int speed = (int) (Math.max(nowTotalRxBytes - lastTotalRxBytes, 0) / 1024);
        lastTotalRxBytes = nowTotalRxBytes;
        // The message is handled on the handler's thread; the timer thread only measures.
        Message msg = mHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("down", speed + " kb/s");
        bundle.putInt("speed", speed);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }
}
