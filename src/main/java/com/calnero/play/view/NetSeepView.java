/*
 * Shows network speed as centered white text on a transparent background. Each instance starts a
 * NetWorkSpeedUtils that posts to its main-looper handler; each message's "down" string becomes
 * the text and its "speed" int goes to the optional ListeningState.
 */
package com.calnero.play.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.calnero.play.ListeningState;
import com.calnero.play.util.NetWorkSpeedUtils;

public class NetSeepView extends TextView {

    public static boolean IS_VISIBLE = true;

    /**
     * Bound to the main looper so setText runs on the UI thread whatever thread sends the message.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            String down = b.getString("down");
            setText(down);
            if (listeningState != null) listeningState.onNetSeep(b.getInt("speed"));


        }
    };
    private ListeningState listeningState;

    public NetSeepView(Context context) {
        super(context);
        init(context);
    }

    public NetSeepView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    public void setListeningState(ListeningState listeningState) {
        this.listeningState = listeningState;
    }

    @Override
    public void setVisibility(int visibility) {
        // IS_VISIBLE is read at each call and applies to all instances; when false every request
        // becomes GONE, and changing it alters nothing until the next call.
        if (IS_VISIBLE) {
            super.setVisibility(visibility);
        } else {
            super.setVisibility(View.GONE);
        }
    }

    private void init(Context context) {
        setGravity(Gravity.CENTER);
        setPadding(0, 0, 0, 0);
        setBackgroundColor(Color.TRANSPARENT);
        setTextColor(Color.WHITE);
        setTextSize(20);
        new NetWorkSpeedUtils(context, mHandler).startShowNetSpeed();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
