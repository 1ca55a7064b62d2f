package com.calnero.play;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.calnero.util.Log_e4a;
import com.e4a.runtime.parameters.IntegerReferenceParameter;

import java.util.Locale;

/**
 * Helpers for the player: network, screen, window, time text and the progress saved per URL.
 */
public class JZUtils {
    public static final String TAG = "JZUtils";
    /**
     * SharedPreferences file holding the saved positions, in milliseconds, keyed by the URL.
     */
    public static final String PROGRESS_PREFERENCES = "JZVD_PROGRESS";

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // False with no active network; mobile data, ethernet and other types are not wifi.
        return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static int getScreenWidth(Context context) {
        // In pixels, for the current orientation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * 0 when the system defines no status bar height.
     */
    public static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * The window of the activity behind the context.
     */
    public static Window getWindow(Context context) {
        // Throws NullPointerException when no Activity lies behind the context.
        return scanForActivity(context).getWindow();
    }

    /**
     * "mm:ss", or "hh:mm:ss" from an hour on. Zero and negative times give "00:00". For example,
     * 65000 gives "01:05" and 3725000 gives "01:02:05".
     */
    public static String stringForTime(long timeMs) {
        if (timeMs <= 0) {
            return "00:00";
        }
        // Fractions of a second are dropped, so 999 ms gives "00:00".
        long totalSeconds = timeMs / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        // Hours do not wrap, so 100 hours shows as "100:00:00".
        long hours = totalSeconds / 3600;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device language.
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * 0 when nothing is saved for the URL.
     */
    public static long getSavedProgress(Context context, String url) {
        SharedPreferences spn = context.getSharedPreferences(PROGRESS_PREFERENCES, Context.MODE_PRIVATE);
        // A saved 0 and a missing entry read the same.
        return spn.getLong(url, 0);
    }

    public static void saveProgress(Context context, String url, long progress) {
        Log_e4a.d(TAG, "saveProgress: " + progress + " " + url);
        SharedPreferences spn = context.getSharedPreferences(PROGRESS_PREFERENCES, Context.MODE_PRIVATE);
        // apply writes to disk in the background; the new value is readable at once.
        spn.edit().putLong(url, progress).apply();
    }

    /**
     * Unwraps ContextWrappers down to the Activity; null when there is none.
     */
    public static Activity scanForActivity(Context context) {
        if (context == null) return null;
        if (context instanceof Activity) {
            return (Activity) context;
        } else if (context instanceof ContextWrapper) {
            return scanForActivity(((ContextWrapper) context).getBaseContext());
        }
        return null;
    }

    /**
     * Like getWindow, these need an Activity behind the context.
     */
    public static void showStatusBar(Context context) {
        getWindow(context).clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static void hideStatusBar(Context context) {
        getWindow(context).setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static void showSystemUI(Context context) {
        // SYSTEM_UI_FLAG_VISIBLE is 0, so every flag set by hideSystemUI is cleared, the layout
        // ones too.
        getWindow(context).getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    /**
     * Hides the status and navigation bars; a swipe from the edge shows them for a moment.
     */
    public static void hideSystemUI(Context context) {
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow(context).getDecorView().setSystemUiVisibility(uiOptions);
    }

    /**
     * The player's listener, when there is one, is asked first and the orientation it writes back
     * is applied.
     */
    public static void setRequestedOrientation(Context context, int orientation, Jzvd jzvd) {
        if (jzvd != null && jzvd.listeningState != null) {
            IntegerReferenceParameter direction = new IntegerReferenceParameter(orientation);
            jzvd.listeningState.onRequestDirection(direction, orientation);
            // Unchanged when the listener leaves direction alone.
            orientation = direction.get();
        }
        // Throws when no Activity lies behind the context.
        scanForActivity(context).setRequestedOrientation(orientation);
    }
}
