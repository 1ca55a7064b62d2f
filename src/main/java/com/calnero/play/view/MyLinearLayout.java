/*
 * Moves its own view between its original parent and the activity window's decor view. On the
 * first global layout that finds it attached, init records the parent, its child index and its
 * layout params. 全屏 then detaches the view and adds it to the decor view, filling the window, and
 * 退出全屏 puts it back with the recorded index and params. After construction and after each move,
 * the static listener is handed the new width and height once, on the next global layout.
 */
package com.calnero.play.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.calnero.play.JZUtils;
import com.calnero.util.Log_e4a;

public class MyLinearLayout extends LinearLayout implements ViewTreeObserver.OnGlobalLayoutListener {
    private ViewGroup.LayoutParams layoutParams;
    public ViewGroup viewGroup;
    private int index;
    private int shortPress = 0;
    private boolean 更新绘制 = true;
    private boolean fullscreen = false;
    /**
     * Static, so one listener serves every instance, and it is only called while 更新绘制 is true.
     */
    public static OnGlobalLayoutListener onGlobalLayoutListener;

    public MyLinearLayout(Context context) {
        this(context, null);
    }

    public MyLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        // Runs on every layout pass of the tree, which is how init gets its first chance to
        // capture the parent.
        this.getViewTreeObserver().addOnGlobalLayoutListener(this);

    }

    @Override
    public void onGlobalLayout() {
        init();
        if (onGlobalLayoutListener != null && 更新绘制) {
            // Cleared before the callback so each move reports its size once, not on every later
            // layout pass.
            更新绘制 = false;
            onGlobalLayoutListener.onGlobalLayout(getWidth(), getHeight());
        }
    }


    public void gotoFullscreen() {
        全屏();
    }


    @Override
    public void setRotation(float rotation) {
        if (rotation != getRotation()) {
            super.setRotation(rotation);
            this.requestLayout();
        }

    }

    public void 全屏() {
        // Does nothing until init has captured layoutParams, so a view never laid out with a
        // parent cannot move.
        if (!isFullScreen() && layoutParams != null) {
            removeView();
            ViewGroup decor = (ViewGroup) JZUtils.scanForActivity(this.getContext()).getWindow().getDecorView();
            Log_e4a.d("类型", "" + layoutParams.getClass());
            decor.addView(this, -1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            更新绘制 = true;
        }
    }


    public void 退出全屏() {
        if (isFullScreen() && layoutParams != null) {
            removeView();
            // Reinserting at the recorded index keeps the original order among siblings.
            viewGroup.addView(this, index, layoutParams);
            更新绘制 = true;
        }
    }


    /**
     * 查询当前是否已经全屏
     */
    public boolean isFullScreen() {
        ViewGroup viewGroup = (ViewGroup) this.getParent();
        init();
        // Fullscreen means the current parent differs from the parent captured on first layout; a
        // view with no parent is not in fullscreen.
        return viewGroup != null && this.viewGroup.hashCode() != viewGroup.hashCode();
    }

    private void removeView() {
        ViewGroup viewGroup = (ViewGroup) this.getParent();
        if (viewGroup != null) {
            viewGroup.removeView(this);
        }
    }

    /**
     * Captures parent, index and params only once, on the first call made while the view has a
     * parent.
     */
    private synchronized void init() {
        if (viewGroup == null && getParent() != null) {
            layoutParams = getLayoutParams();//获取默认的布局
            viewGroup = (ViewGroup) this.getParent();//获取当前的父控件
            index = viewGroup.indexOfChild(this);//当前子view在父view里面的索引
        }
    }

    public interface OnGlobalLayoutListener {
        void onGlobalLayout(int width, int height);
    }
}
