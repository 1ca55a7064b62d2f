/*
 * Stand-in for IjkPlayer's timed text (IjkPlayer is a native decoder that no package registry
 * serves here). JZMediaIjk only names the type.
 */
package tv.danmaku.ijk.media.player;

public class IjkTimedText {
}
