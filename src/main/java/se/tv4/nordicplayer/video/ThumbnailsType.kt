/*
 * Device classes a thumbnail can target, held in the type property of Thumbnails.
 */
package se.tv4.nordicplayer.video

enum class ThumbnailsType {
    MOBILE,
    TABLET,
    TV,
}
