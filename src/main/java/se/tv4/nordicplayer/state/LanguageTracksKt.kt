/*
 * Turns a SubtitleSize into a Compose font size in sp, picked first by device type and then by
 * size. The JvmName sets the Java class name. No when has an else branch, so each device type and
 * size has its own entry.
 */
@file:JvmName("LanguageTracksKt")

package se.tv4.nordicplayer.state

import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

fun SubtitleSize.fontSize(type:SubtitleSizeDeviceType): TextUnit =
    when(type) {
        SubtitleSizeDeviceType.Tv -> {
            when (this) {
                // TV steps by 4 sp up to Large (28), then jumps 8 sp to 36 for XLarge.
                SubtitleSize.Small -> 20.sp
                SubtitleSize.Medium -> 24.sp
                SubtitleSize.Large -> 28.sp
                SubtitleSize.XLarge -> 36.sp
            }
        }

        SubtitleSizeDeviceType.Mobile -> {
            when (this) {
                // Mobile has the smallest scale, 2 sp per step, so XLarge here (20) equals Small
                // on TV.
                SubtitleSize.Small -> 14.sp
                SubtitleSize.Medium -> 16.sp
                SubtitleSize.Large -> 18.sp
                SubtitleSize.XLarge -> 20.sp
            }
        }

        SubtitleSizeDeviceType.Tablet -> {
            when (this) {
                // Tablet Medium matches TV at 24 sp, but Large (32) and XLarge (40) go past TV's
                // sizes.
                SubtitleSize.Small -> 18.sp
                SubtitleSize.Medium -> 24.sp
                SubtitleSize.Large -> 32.sp
                SubtitleSize.XLarge -> 40.sp
            }
        }
    }
