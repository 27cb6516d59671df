/*
 * Lists the two orientations a video may declare: portrait or landscape.
 */
package se.tv4.nordicplayer.video

enum class VideoOrientation {
    PORTRAIT,
    LANDSCAPE
}
