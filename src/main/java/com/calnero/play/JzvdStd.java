/*
 * Adds a loading spinner, gestures on the picture and a back button to Jzvd, and passes state
 * changes, progress and buffering on to the host's ListeningState. Every state hook runs the base
 * version first, then shows the spinner while preparing or buffering and hides it otherwise. Taps,
 * double taps and the back button give the listener a BooleanReferenceParameter that starts true,
 * and the default action runs only if it is still true afterwards. View ids are obtained from
 * u7cfbu7edfu76f8u5173u7c7b.取资源索引 by name and type.
 */
package com.calnero.play;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.e4a.runtime.parameters.BooleanReferenceParameter;
import com.e4a.runtime.u7cfbu7edfu76f8u5173u7c7b;
import com.calnero.util.Log_e4a;

/**
 * The standard player view: the jz_layout_std layout, a loading indicator, and the listener
 * callbacks fired from Jzvd's state and touch hooks. Jzvd's constructor runs init() before this
 * class's field initialisers, so the fields assigned in init() have none.
 */
public class JzvdStd extends Jzvd {
    /**
     * Visible only in the preparing and buffering states; each other state hook hides it.
     */
    public ProgressBar loadingProgressBar;
    public PopupWindow clarityPopWindow;
    /**
     * Created in init and fed only from onTouch, with events on surface_container.
     */
    protected GestureDetector gestureDetector;

    public JzvdStd(Context context) {
        super(context);
    }

    public JzvdStd(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getLayoutId() {
        return u7cfbu7edfu76f8u5173u7c7b.取资源索引("jz_layout_std", "layout");
    }

    @Override
    public void init(Context context) {
        super.init(context);
        loadingProgressBar = findViewById(u7cfbu7edfu76f8u5173u7c7b.取资源索引("loading", "id"));
        frames = findViewById(u7cfbu7edfu76f8u5173u7c7b.取资源索引("frames", "id"));
        layout_std = findViewById(u7cfbu7edfu76f8u5173u7c7b.取资源索引("layout_std", "id"));
        // Back clicks come to this class's onClick, which sends them to clickBack.
        findViewById(u7cfbu7edfu76f8u5173u7c7b.取资源索引("back", "id")).setOnClickListener(this);
        // Taps, double taps and long presses on the picture; fed from onTouch.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Starts true; a listener that sets it to false keeps the bars as they are.
                BooleanReferenceParameter f = new BooleanReferenceParameter(true);
                if (listeningState != null) {
                    listeningState.onSingleTapConfirmed(f);
                }
                if (f.get()) {//显示/隐藏顶部和底部栏
                    // Decided by bottomContainer alone, and the top bar follows it: if the bottom
                    // bar is visible, both become INVISIBLE, even when the top bar was already
                    // hidden.
                    int visibility = bottomContainer.getVisibility() == VISIBLE ? INVISIBLE : VISIBLE;
                    topContainer.setVisibility(visibility);
                    bottomContainer.setVisibility(visibility);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                BooleanReferenceParameter f = new BooleanReferenceParameter(true);
                if (listeningState != null) {
                    listeningState.onDoubleTap(f);
                }
                // Acts only while playing or paused, so a double tap during preparing or after an
                // error does nothing.
                if (f.get() && (state == STATE_PLAYING || state == STATE_PAUSE)) {//双击暂停/继续
                    clickStart();
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // A long press has no default action; only the listener is told.
                if (listeningState != null) {
                    listeningState.onLongPress();
                }
            }
        });
    }

    /**
     * Hands the host's listener to the player and to the speed label.
     */
    public void setListeningState(ListeningState listeningState) {
        this.listeningState = listeningState;
        // The speed label gets the same listener, so both report to one host.
        netSeep_content.setListeningState(listeningState);
    }

    @Override
    public void onClick(View v) {
        // The base class handles its own ids first; only the back id is added here.
        super.onClick(v);
        if (v.getId() == u7cfbu7edfu76f8u5173u7c7b.取资源索引("back", "id")) {
            clickBack();
        }
    }

    /**
     * The listener may handle the back button itself by setting the flag to false.
     */
    public void clickBack() {
        Log_e4a.i(TAG, "返回按钮 clickBack()");
        // The listener can set the flag to false to keep backPress from running.
        BooleanReferenceParameter f = new BooleanReferenceParameter(true);
        if (listeningState != null) {
            listeningState.clickBack(f);
        }
        if (f.get()) {
            backPress();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The base result is returned whatever the gesture detector does, and the detector's
        // return value is ignored.
        boolean ret = super.onTouch(v, event);
        if (v.getId() == u7cfbu7edfu76f8u5173u7c7b.取资源索引("surface_container", "id")) {
            gestureDetector.onTouchEvent(event);
        }
        return ret;
    }

    @Override
    public void showWifiDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(jzvdContext);
        builder.setMessage("您当前正在使用移动网络，继续播放将消耗流量");
        builder.setPositiveButton("继续播放", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Records that the user agreed before startVideo is called again.
                WIFI_TIP_DIALOG_SHOWED = true;
                startVideo();
            }
        });
        builder.setNegativeButton("停止播放", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stopping only closes the dialog; the video is not started.
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public void onStateNormal() {
        super.onStateNormal();
        loadingProgressBar.setVisibility(GONE);
    }

    @Override
    public void onStatePreparing() {
        super.onStatePreparing();
        loadingProgressBar.setVisibility(VISIBLE);
    }

    @Override
    public void onStatePreparingPlaying() {
        super.onStatePreparingPlaying();
        loadingProgressBar.setVisibility(VISIBLE);//缓冲中
    }

    @Override
    public void onStatePlaying() {
        super.onStatePlaying();
        loadingProgressBar.setVisibility(GONE);
        if (listeningState != null) {
            // The current address goes with each callback, so the host knows which source changed
            // state.
            listeningState.onStatePlaying(jzDataSource.getCurrentUrl());
        }
    }

    @Override
    public void onStatePause() {
        super.onStatePause();
        loadingProgressBar.setVisibility(GONE);
        if (listeningState != null) {
            listeningState.onStatePause(jzDataSource.getCurrentUrl());
        }
    }

    @Override
    public void onStateError() {
        super.onStateError();
        loadingProgressBar.setVisibility(GONE);
        if (listeningState != null) {
            // The engine is already released here, so the last position and duration from the
            // progress timer are reported.
            listeningState.onStateError(jzDataSource.getCurrentUrl(), mediaInterfaceClass.getName(), currentPosition, currentDuration);
        }
    }

    @Override
    public void onStateAutoComplete() {
        super.onStateAutoComplete();
        loadingProgressBar.setVisibility(GONE);
        if (listeningState != null) {
            listeningState.onAutoCompletion(jzDataSource.getCurrentUrl());
        }
    }

    @Override
    public void onProgress(int progress, long position, long duration) {
        super.onProgress(progress, position, duration);
        if (listeningState != null) {
            // Sent after the base class has updated its own progress display.
            listeningState.onProgress(progress, position, duration, jzDataSource.getCurrentUrl());
        }
    }

    @Override
    public void setBufferProgress(int bufferProgress, Class mediaImplementation) {
        super.setBufferProgress(bufferProgress, mediaImplementation);
        if (listeningState != null) {
            // For example, 50 percent of 120000 ms is "01:00".
            listeningState.onBufferProgress(bufferProgress, JZUtils.stringForTime(bufferProgress * getDuration() / 100));
        }
    }
}
