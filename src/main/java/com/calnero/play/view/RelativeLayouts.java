package com.calnero.play.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The static field keeps the most recently constructed instance.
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


}
