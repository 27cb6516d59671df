/*
 * Names the two kinds of skippable marker: recap and intro.
 */
package se.tv4.nordicplayer.video

enum class SkippableMarkerType { Recap, Intro }
