/*
 * Polls the player's state dump about every 200 ms in a coroutine and shows it as small text, one
 * "key: value" line per entry.
 */
package se.tv4.nordicplayer.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import se.tv4.nordicplayer.player.Player

/**
 * Shows a simple debug overlay with information about the player state.
 */
@Composable
fun DebugOverlay(player: Player, modifier: Modifier = Modifier) {
    val state = remember { mutableStateOf("") }
    // Keyed on player, so a different player cancels this loop and starts a new one.
    LaunchedEffect(player) {
        while (this.isActive) {
            // A two-entry map gives two newline-joined lines.
            state.value = player.stateDumpForLogging.map { "${it.key}: ${it.value}" }.joinToString("\n")
            delay(200)
        }
    }
    Text(
        text = state.value,
        modifier = modifier,
        style = MaterialTheme.typography.bodySmall
    )
}
