/*
 * Three kinds of video: default, clip and channel.
 */
package se.tv4.nordicplayer.video

enum class VideoType {
    DEFAULT,
    CLIP,
    CHANNEL,
}
