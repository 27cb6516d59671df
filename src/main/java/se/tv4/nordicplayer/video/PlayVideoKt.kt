/*
 * Tests the video's type against the clip and channel values of VideoType.
 */
@file:JvmName("PlayVideoKt")

package se.tv4.nordicplayer.video

fun PlayVideo.typeIsClip(): Boolean = videoPlayback.video.type == VideoType.CLIP

fun PlayVideo.typeIsChannel(): Boolean = videoPlayback.video.type == VideoType.CHANNEL
