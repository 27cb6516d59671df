/*
 * Maps a nullable device type to its subtitle size category; null and any type other than mobile
 * or tablet fall back to TV.
 */
@file:JvmName("NordicPlayerViewKt")

package se.tv4.nordicplayer.view

import se.tv4.nordicplayer.config.DeviceType
import se.tv4.nordicplayer.state.SubtitleSizeDeviceType

fun DeviceType?.toSubtitleSizeType() = when(this) {
    DeviceType.MOBILE -> SubtitleSizeDeviceType.Mobile
    DeviceType.TABLET -> SubtitleSizeDeviceType.Tablet
    else -> SubtitleSizeDeviceType.Tv
}
