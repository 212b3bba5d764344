package com.example.xhy.ui.components

import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.example.xhy.ui.theme.TextSecondary

/**
 * A slider over the song's length in milliseconds. onSeek gets each dragged position and
 * onSeekFinished the end of the drag. A zero duration still gives the slider a range.
 */
@Composable
fun PlaybackProgressBar(
    position: Long,
    duration: Long,
    onSeek: (Long) -> Unit,
    onSeekFinished: () -> Unit
) {
    val max = duration.coerceAtLeast(1L).toFloat()
    Slider(
        value = position.toFloat().coerceIn(0f, max),
        onValueChange = { onSeek(it.toLong()) },
        valueRange = 0f..max,
        onValueChangeFinished = onSeekFinished,
        colors = SliderDefaults.colors(
            thumbColor = Color.Black,
            activeTrackColor = Color.Black,
            inactiveTrackColor = TextSecondary.copy(alpha = 0.3f)
        )
    )
}
