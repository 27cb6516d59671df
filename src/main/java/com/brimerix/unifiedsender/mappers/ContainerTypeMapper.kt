/*
 * Turns a raw container string into a ContainerTypes constant by exact match against each
 * constant's toString() form.
 */
package com.brimerix.unifiedsender.mappers

import com.brimerix.unifiedsender.constants.ContainerTypes

class ContainerTypeMapper {

    companion object {
        fun map(containerType: String?): ContainerTypes {
            // Comparison is case-sensitive string equality, so a null input, an empty string or a
            // differently cased value never matches a branch and falls to Unknown.
            return when (containerType) {
                ContainerTypes.Mp2Ts.toString() -> ContainerTypes.Mp2Ts
                ContainerTypes.Mp3.toString() -> ContainerTypes.Mp3
                ContainerTypes.Mp4.toString() -> ContainerTypes.Mp4
                ContainerTypes.Mp4Cmaf.toString() -> ContainerTypes.Mp4Cmaf
                ContainerTypes.Mp4IsoBmff.toString() -> ContainerTypes.Mp4IsoBmff
                else -> ContainerTypes.Unknown
            }
        }
    }
}
