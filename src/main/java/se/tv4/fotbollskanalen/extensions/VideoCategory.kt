/*
 * Labels whether a logged video is main content or an ad break, and sends its operation string as
 * the category.
 */
package se.tv4.fotbollskanalen.extensions

enum class VideoCategory(val operation: String) {
    MAIN("main"),
    PREROLL("preroll"),
    MIDROLL("midroll")
}
