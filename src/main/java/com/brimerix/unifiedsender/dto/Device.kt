/*
 * Describes a device by id and name; toString shows only those two, leaving out description and
 * routeId.
 */
package com.brimerix.unifiedsender.dto

data class Device(
        var id:String = "",
        var name:String ="",
        var description:String? = "",

        internal var routeId:String = ""
)
{
        override fun toString(): String {
                return "Device { " + "id='$id', " + "name='$name' }"
        }
}
