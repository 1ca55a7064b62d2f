/*
 * Stand-in for IjkPlayer's track description (IjkPlayer is a native decoder that no package
 * registry serves here). JZMediaIjk only names the type.
 */
package tv.danmaku.ijk.media.player.misc;

public interface ITrackInfo {
}
