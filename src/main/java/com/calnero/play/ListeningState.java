/*
 * Declares the callbacks a player listener implements: back and touch gestures, network speed,
 * track and video size, progress and buffering, playing, pause, error and completion states, and
 * entering or leaving full screen. Every method returns void except getMediaInterfaceClass, which
 * returns a Class.
 */
package com.calnero.play;

import com.e4a.runtime.parameters.BooleanReferenceParameter;
import com.e4a.runtime.parameters.IntegerReferenceParameter;

public interface ListeningState {


    void clickBack(BooleanReferenceParameter ret);

    void onDoubleTap(BooleanReferenceParameter isDoubleTap);

    void onSingleTapConfirmed(BooleanReferenceParameter isSingleTapConfirmed);

    /**
     * The up, down and move callbacks share one shape: the reference flag first, then float x and
     * y coordinates and an int screen value.
     */
    void onAction_Up(BooleanReferenceParameter isAction_Up,float x,float y,int screen);

    void onAction_Dow(BooleanReferenceParameter isAction_Dow,float x,float y,int screen);

    void onAction_Move(BooleanReferenceParameter isAction_Move,float x,float y,int screen);

    void onLongPress();

    void onNetSeep(int speed);

    void onTrackInfo(Object trackInfo,Class<?> trackInfoClass);
    /**
     * 当前的播放位置
     *
     * @param progress     进度                      0到100
     * @param currentTime  当前时间                  毫秒
     * @param totalTime    总时间                    毫秒
     * @param url          视频地址
     */
    void onProgress(int progress, long currentTime, long totalTime, String url);

    void onVideoSizeChanged(int width, int height);

    void onErrWarning();

    void onBufferProgress(int bufferProgress, String timeStr);

    void onRequestDirection(IntegerReferenceParameter direction, int orientation);

    Class getMediaInterfaceClass();

    /**
     * 缓冲消失 (不仅仅是自动消失)
     */
    void onSeekComplete();

    void onStatePlaying(String url);

    void onStatePause(String url);

    /**
     * Unlike the other state callbacks, the error callback also receives the render mode and the
     * position and duration at the time of failure.
     */
    void onStateError(String url, String renderMode, long currentPosition, long totalDuration);

    void onCustom(String url);

    void onAutoCompletion(String url);

    void onFullScreen();

    void onExitScreen();

    void isMusicActive(boolean isActive);
}
