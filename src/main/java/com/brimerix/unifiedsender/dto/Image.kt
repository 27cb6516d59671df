/*
 * Describes an image by URL with optional width and height, which print as null when absent.
 */
package com.brimerix.unifiedsender.dto

data class Image(
    val url: String,
    val width: Int? = null,
    val height: Int? = null
)
{
    override fun toString(): String {
        return "Image { " + "url='$url', " + "width='$width', " + "height='$height' }"
    }
}
