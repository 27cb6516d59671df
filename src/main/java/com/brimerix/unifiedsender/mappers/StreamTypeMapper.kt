/*
 * Maps a stream type name to StreamTypes by exact comparison with each constant's toString(). Null
 * or any unmatched string gives Unknown.
 */
package com.brimerix.unifiedsender.mappers

import com.brimerix.unifiedsender.constants.StreamTypes

class StreamTypeMapper {
    companion object {
        fun map(streamType: String?): StreamTypes {
            return when (streamType) {
                // Because matching uses toString(), renaming a constant or overriding its
                // toString() changes which incoming strings are accepted.
                StreamTypes.CatchUp.toString() -> StreamTypes.CatchUp
                StreamTypes.Dvr.toString() -> StreamTypes.Dvr
                StreamTypes.Live.toString() -> StreamTypes.Live
                StreamTypes.OnDemand.toString() -> StreamTypes.OnDemand
                StreamTypes.StartOver.toString() -> StreamTypes.StartOver
                else -> StreamTypes.Unknown
            }
        }
    }
}
