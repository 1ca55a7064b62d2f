package com.calnero.play.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * The player's seek bar: progress is the played part and secondary progress the buffered part,
 * both 0 to 100.
 */
public class SegmentProgressBar extends SeekBar {

    public SegmentProgressBar(Context context) {
        super(context);
    }

    public SegmentProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Both the played and the buffered part go back to 0; the max is unchanged.
     */
    public void clearAll() {
        setProgress(0);
        setSecondaryProgress(0);
    }
}
