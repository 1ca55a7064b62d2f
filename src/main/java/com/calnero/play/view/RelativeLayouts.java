package com.calnero.play.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The static field keeps the most recently constructed instance. It lets go of it when the view
 * leaves its window, so a destroyed activity is not kept alive through it, and takes it back when
 * the view returns (as it does when the player moves to full screen and back).
 */
public class RelativeLayouts extends RelativeLayout {
    public static RelativeLayouts relativeLayouts;

    public RelativeLayouts(Context context) {
        this(context, null);
    }

    public RelativeLayouts(Context context, AttributeSet attrs) {
        super(context, attrs);
        relativeLayouts = this;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (relativeLayouts == null) {
            relativeLayouts = this;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (relativeLayouts == this) {
            relativeLayouts = null;
        }
    }

}
