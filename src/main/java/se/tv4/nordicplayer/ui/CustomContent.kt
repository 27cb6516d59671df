/*
 * Bundles composable content with a video alignment; playback is not frozen unless asked.
 */
package se.tv4.nordicplayer.ui

import androidx.compose.runtime.Composable

data class CustomContent(
    val content: @Composable () -> Unit,
    val videoAlignment: CustomContentVideoAlignment,
    val freezePlayback: Boolean = false
)
