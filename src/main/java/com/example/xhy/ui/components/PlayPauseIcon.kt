/*
 * Shows a white 36dp Pause icon while PlayState reports playing and a PlayArrow icon otherwise.
 */
package com.example.xhy.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.xhy.ui.viewmodel.PlayState

class PlayPauseIcon(
    private val playState: PlayState
) {
    @Composable
    operator fun invoke() {
        val icon =
            if (playState.isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow
        // Chosen from the same flag as the icon, so screen readers announce exactly the action the
        // icon depicts.
        val desc =
            if (playState.isPlaying) "暂停" else "播放"
        Icon(
            icon,
            desc, modifier = Modifier.size(36.dp), tint = Color.White
        )
    }
}
