/*
 * Renders one lyric row of a lazy list, styled larger, bold and fully white when it is the current
 * line, and calling onSeek with its time when tapped.
 */
package com.example.xhy.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.example.xhy.ui.viewmodel.PlayState

class LyricLineItem(
    private val items: List<LyricLine>,
    private val parsedLyric: List<LyricLine>,
    private val playState: PlayState,
    private val onSeek: (Long) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val line = items[index]
        // The current index refers to positions in parsedLyric, not items, so the row is matched
        // by looking the line up there.
        val currentLineIndex =
            findCurrentLyricIndex(playState.currentPosition, parsedLyric)
        // indexOf uses data-class equality and returns the first match, so two equal lines are
        // highlighted together when the first one's index is current; a line missing from
        // parsedLyric yields -1.
        val isCurrent = parsedLyric.indexOf(line) == currentLineIndex
        Text(
            text = line.text.ifEmpty { "♪♪♪" },
            color = if (isCurrent) Color.White else Color.White.copy(alpha = 0.4f),
            fontSize = if (isCurrent) 18.sp else 14.sp,
            fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onSeek(line.time) }
        )
    }
}
