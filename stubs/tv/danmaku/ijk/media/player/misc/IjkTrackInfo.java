/*
 * Stand-in for IjkPlayer's track description (IjkPlayer is a native decoder that no package
 * registry serves here): just the track type, 1 video or 2 audio as in android.media.MediaPlayer.
 */
package tv.danmaku.ijk.media.player.misc;

public class IjkTrackInfo implements ITrackInfo {
    private final int trackType;

    public IjkTrackInfo(int trackType) { this.trackType = trackType; }

    public int getTrackType() { return trackType; }
}
