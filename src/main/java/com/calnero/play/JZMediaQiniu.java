package com.calnero.play;

/**
 * The engine over the Qiniu player SDK. The SDK is not to be had, and only this class's name is
 * used (Jzvd.onInfo leaves the state alone while buffering on it), so it stays abstract and cannot
 * be chosen to play.
 */
public abstract class JZMediaQiniu extends JZMediaInterface {

    /**
     * Only hands jzvd to JZMediaInterface; no engine behaviour is added here.
     */
    public JZMediaQiniu(Jzvd jzvd) {
        super(jzvd);
    }
}
