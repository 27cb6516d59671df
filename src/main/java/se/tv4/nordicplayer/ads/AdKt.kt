/*
 * Adds helpers on InternalAdState and AdType: safe casts to single ad-state variants, a tag value
 * for each state, and whether an ad label is shown.
 */
@file:JvmName("AdKt")

package se.tv4.nordicplayer.ads

internal fun InternalAdState.ongoingAdOrNull(): InternalAdState.OngoingAd? {
    return this as? InternalAdState.OngoingAd
}

internal fun InternalAdState.ongoingFillerOrNull(): InternalAdState.FillerAd? {
    return this as? InternalAdState.FillerAd
}

internal val InternalAdState.tag: Long?
    get() {
        return when (this) {
            is InternalAdState.FillerAd -> this.tag
            is InternalAdState.NonStitchedAdBreak -> this.tag
            is InternalAdState.OngoingAd -> this.ad.adBreak.startTime.inWholeMilliseconds
            InternalAdState.NoOngoingAd, InternalAdState.Uninitialized -> null
        }
    }

internal fun InternalAdState.nonStitchedAdOrNull(): InternalAdState.NonStitchedAdBreak? {
    return this as? InternalAdState.NonStitchedAdBreak
}

/**
 * Only clips can show the label, and then only for DEFAULT ads; for non-clip content the answer is
 * always false.
 */
internal fun AdType.shouldShowAdLabel(contentIsClip: Boolean): Boolean {
    if (contentIsClip) {
        return when (this) {
            AdType.BUMPER -> false
            AdType.DEFAULT -> true
            AdType.SPONSOR -> false
            AdType.TRAILER -> false
        }
    }
    return false
}
