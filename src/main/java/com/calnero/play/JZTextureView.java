package com.calnero.play;

import android.content.Context;
import android.view.TextureView;

/**
 * Sizes itself by the video: by default the video's aspect inside the given size, or as
 * Jzvd.VIDEO_IMAGE_DISPLAY_TYPE says (fill, crop, original size).
 */
public class JZTextureView extends TextureView {
    public int currentVideoWidth = 0;
    public int currentVideoHeight = 0;

    public JZTextureView(Context context) {
        super(context);
    }

    /**
     * Only a real change asks for a new layout, so repeated reports of the same size cost nothing.
     */
    public void setVideoSize(int currentVideoWidth, int currentVideoHeight) {
        if (this.currentVideoWidth != currentVideoWidth || this.currentVideoHeight != currentVideoHeight) {
            this.currentVideoWidth = currentVideoWidth;
            this.currentVideoHeight = currentVideoHeight;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getRotation is a float; only exact quarter turns swap the sides, other angles measure as
        // unrotated.
        int rotation = (int) getRotation();
        // Turned by a quarter, the view's width is shown upright as height, so the given sides
        // swap.
        if (rotation == 90 || rotation == 270) {
            int tempMeasureSpec = widthMeasureSpec;
            widthMeasureSpec = heightMeasureSpec;
            heightMeasureSpec = tempMeasureSpec;
        }
        int videoWidth = currentVideoWidth;
        int videoHeight = currentVideoHeight;
        // getDefaultSize gives the spec size for AT_MOST and EXACTLY, and the video size for
        // UNSPECIFIED.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        // Until the video's size is known, the view takes the size it is given.
        if (videoWidth > 0 && videoHeight > 0) {
            int specWidth = MeasureSpec.getSize(widthMeasureSpec);
            int specHeight = MeasureSpec.getSize(heightMeasureSpec);
            // True when the video is relatively wider than the given size. For example, 1920x1080
            // in 1080x1920.
            boolean wider = (long) videoWidth * specHeight > (long) specWidth * videoHeight;
            switch (Jzvd.VIDEO_IMAGE_DISPLAY_TYPE) {
                // Stretches to the given size, so the video's aspect is not kept.
                case Jzvd.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT:
                    width = specWidth;
                    height = specHeight;
                    break;
                case Jzvd.VIDEO_IMAGE_DISPLAY_TYPE_ORIGINAL:
                    // Ignores the given size; the video's pixels may exceed it.
                    width = videoWidth;
                    height = videoHeight;
                    break;
                case Jzvd.VIDEO_IMAGE_DISPLAY_TYPE_FILL_SCROP:
                    // Covers the given size; the parent cuts off what sticks out.
                    if (wider) {
                        height = specHeight;
                        // For example, 1920x1080 in 1080x1920 gives 3413x1920.
                        width = (int) ((long) specHeight * videoWidth / videoHeight);
                    } else {
                        width = specWidth;
                        height = (int) ((long) specWidth * videoHeight / videoWidth);
                    }
                    break;
                default:
                    // Fits inside the given size. For example, 1920x1080 in 1080x1920 gives
                    // 1080x607.
                    if (wider) {
                        width = specWidth;
                        height = (int) ((long) specWidth * videoHeight / videoWidth);
                    } else {
                        height = specHeight;
                        width = (int) ((long) specHeight * videoWidth / videoHeight);
                    }
                    break;
            }
        }
        setMeasuredDimension(width, height);
    }
}
