/*
 * Describes one advertisement by its required id, with duration, name and title optional.
 */
package com.brimerix.unifiedsender.dto

data class Advertisement(
    val id: String,
    val duration: Double? = null,
    val name: String? = null,
    val title: String? = null
) {
    override fun toString(): String =
        "Advertisement {id='$id', duration='$duration', name='$name', title='$title' }"
}
