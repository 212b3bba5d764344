/*
 * Shows a full-screen player dialog that pairs cover art, a scrolling list of timed lyric lines
 * and playback controls, plus a confirmation dialog for downloading the current song. Lyric text
 * is parsed once per lyric object into time-sorted lines, and the playback position picks which
 * line is highlighted and scrolled into view. A drag flag, set through the progress bar's seek
 * callbacks, pauses that auto-scroll while the user seeks. Control actions, including the
 * confirmed download, go back to the caller through the lambda parameters.
 */
package com.example.xhy.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.xhy.data.MusicLyric
import com.example.xhy.ui.theme.TextSecondary
import com.example.xhy.ui.viewmodel.PlayState

/**
 * Renders the player dialog for the given play state and lyric; a null lyric is parsed as empty
 * text, so the list shows no rows. onDownload defaults to a no-op, so the download confirmation
 * closes without effect unless the caller supplies one.
 */
@Composable
fun LyricDialog(
    playState: PlayState,
    lyric: MusicLyric?,
    onDismiss: () -> Unit,
    onPlayPause: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onSeek: (Long) -> Unit,
    onDownload: (Long, String) -> Unit = { _, _ -> }
) {
    // Keyed on the lyric object, so parsing runs again only when a different lyric arrives, not on
    // every position tick.
    val lines = remember(lyric) {
        parseLyricToLines(lyric?.originalLyric ?: "")
    }
    val listState = rememberLazyListState()
    // Controls the download confirmation, which is composed outside the player Dialog so it
    // appears as a separate window.
    var showDownload by remember { mutableStateOf(false) }

    // True while the progress bar reports an active seek; the auto-scroll effect below skips
    // scrolling while it is set.
    var isDragging by remember { mutableStateOf(false) }

    // Keep the current lyric line in view unless the user is seeking
    LaunchedEffect(playState.currentPosition, isDragging) {
        // The effect restarts on every position change, cancelling any scroll animation still
        // running for the previous position. The index check drops -1, which findCurrentLyricIndex
        // returns when playback is before the first timed line.
        if (!isDragging && lines.isNotEmpty()) {
            val current = findCurrentLyricIndex(playState.currentPosition, lines)
            if (current in lines.indices) {
                listState.animateScrollToItem(current)
            }
        }
    }

    // The platform default width is turned off so the Surface can size itself from the window size
    // computed below.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        val windowInfo = LocalWindowInfo.current
        val density = LocalDensity.current
        // containerSize is in pixels; converting through LocalDensity gives dp so the fractional
        // sizes below match the dp-based modifiers.
        val screenWidthDp = windowInfo.containerSize.width.let { w -> with(density) { w.toDp() } }
        val screenHeightDp = windowInfo.containerSize.height.let { h -> with(density) { h.toDp() } }
        // For example, a 400dp by 800dp window gives a 352dp by 680dp dialog, with 8dp padding
        // taken inside that.
        val dialogWidthDp = screenWidthDp * 0.88f
        val dialogHeightDp = screenHeightDp * 0.85f

        Surface(
            modifier = Modifier
                .width(dialogWidthDp)
                .height(dialogHeightDp)
                .padding(8.dp),
            shape = RoundedCornerShape(20.dp),
            color = Color.White,
            shadowElevation = 8.dp
        ) {
            Column(
                Modifier.fillMaxSize().padding(16.dp)
            ) {

                // The close button sits at the box's default top-start position and the download
                // button is pinned to the top end, so the two sit at opposite corners.
                Box(Modifier.fillMaxWidth()) {

                    IconButton(onClick = onDismiss) {
                        Icon(
                            Icons.Default.KeyboardArrowDown,
                            "关闭",
                            tint = Color.Black
                        )
                    }
                    IconButton(
                        onClick = { showDownload = true },
                        modifier = Modifier.align(Alignment.TopEnd)
                    ) {
                        Icon(
                            Icons.Default.Download,
                            "下载",
                            tint = Color.Black
                        )
                    }
                }

                CoverShadowEffect(
                    coverUrl = playState.song?.coverUrl ?: "",
                    modifier = Modifier
                )

                Spacer(Modifier.height(16.dp))

                // weight(1f) lets the lyric list take whatever height is left after the fixed-size
                // header, cover, text and controls.
                LazyColumn(
                    state = listState,
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Each row works out the current index from the position and compares it with
                    // its own, so exactly one row is styled as current, or none when the index is
                    // -1.
                    items(lines.size) { index ->
                        val isCurrent = index == findCurrentLyricIndex(
                            playState.currentPosition,
                            lines
                        )
                        Text(
                            text = lines[index].text,
                            fontSize = if (isCurrent) 16.sp else 13.sp,
                            fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal,
                            color = if (isCurrent) Color.Black else TextSecondary,
                            modifier = Modifier.padding(4.dp)
                        )
                    }
                }

                Spacer(Modifier.height(8.dp))

                Text(
                    text = playState.song?.name ?: "",
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = Color.Black
                )
                Text(
                    playState.song?.artists?.joinToString(",") ?: "",
                    fontSize = 13.sp,
                    color = TextSecondary
                )

                Spacer(Modifier.height(12.dp))

                // Every seek callback sets the drag flag before forwarding the new position, and
                // only the finish callback clears it, so auto-scroll resumes once the gesture
                // ends.
                PlaybackProgressBar(
                    position = playState.currentPosition,
                    duration = playState.duration,
                    onSeek = {
                        isDragging = true
                        onSeek(it)
                    },
                    onSeekFinished = {
                        isDragging = false
                    }
                )

                Spacer(Modifier.height(6.dp))

                Row(Modifier.fillMaxWidth()) {
                    Text(
                        formatTime(playState.currentPosition),
                        fontSize = 12.sp,
                        color = TextSecondary
                    )
                    Spacer(Modifier.weight(1f))
                    Text(
                        formatTime(playState.duration),
                        fontSize = 12.sp,
                        color = TextSecondary
                    )
                }

                Spacer(Modifier.height(12.dp))

                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IconButton(onClick = onPrevious) {
                        Icon(
                            Icons.Default.SkipPrevious,
                            "上一首",
                            tint = Color.Black,
                            modifier = Modifier.size(28.dp)
                        )
                    }
                    // A black circular box rather than an IconButton gives the play/pause control
                    // a larger filled target; its icon follows isPlaying.
                    Box(
                        Modifier
                            .size(56.dp)
                            .clip(CircleShape)
                            .background(Color.Black)
                            .clickable(onClick = onPlayPause),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            if (playState.isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                            "播放/暂停",
                            tint = Color.White,
                            modifier = Modifier.size(32.dp)
                        )
                    }
                    IconButton(onClick = onNext) {
                        Icon(
                            Icons.Default.SkipNext,
                            "下一首",
                            tint = Color.Black,
                            modifier = Modifier.size(28.dp)
                        )
                    }
                }
            }
        }
    }

    // With no song loaded the dialog still opens, using id 0 and an empty name; a confirmed
    // download forwards both values to onDownload and then closes the dialog.
    if (showDownload) {
        DownloadDialog(
            songId = playState.song?.id ?: 0L,
            songName = playState.song?.name ?: "",
            onDismiss = { showDownload = false },
            onDownload = { songId, songName ->
                onDownload(songId, songName)
                showDownload = false
            }
        )
    }
}

/**
 * Asks the user to confirm a download; confirming only calls onDownload with the values it was
 * given, so closing the dialog is left to the caller.
 */
@Composable
fun DownloadDialog(
    songId: Long,
    songName: String,
    onDismiss: () -> Unit,
    onDownload: (Long, String) -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onDownload(songId, songName) }) { Text("确定") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("下载歌曲", color = Color.Black) },
        text = {
            Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                Text(text = "是否下载 \"$songName\"？", color = TextSecondary)
                Spacer(Modifier.height(8.dp))
                Text(text = "歌曲将保存到音乐文件夹", fontSize = 12.sp, color = TextSecondary)
            }
        },
        containerColor = Color.White
    )
}

/**
 * Turns LRC-style text into lines sorted by start time in milliseconds; lines without a time tag
 * are dropped, so empty input yields an empty list.
 */
fun parseLyricToLines(lyricText: String): List<LyricLine> {
    val lines = mutableListOf<LyricLine>()
    // find is not anchored, so the first tag anywhere in a line is used and only that tag counts;
    // a line holding several tags keeps the later tags inside its text.
    val lyricRegex = Regex("""\[(\d{2}):(\d{2})\.(\d{2,3})\](.*)""")
    lyricText.split("\n").forEach { line ->
        val match = lyricRegex.find(line)
        if (match != null) {
            val (minutes, seconds, millis, text) = match.destructured
            // A two-digit fraction is read as hundredths by padding it to three digits: [01:02.50]
            // gives 60000 + 2000 + 500 = 62500 ms, while [01:02.050] gives 62050 ms.
            val timeMs = (minutes.toLongOrNull() ?: 0) * 60 * 1000 +
                    (seconds.toLongOrNull() ?: 0) * 1000 +
                    (millis.padEnd(3, '0').toLongOrNull() ?: 0)
            // trim also removes a trailing carriage return left by splitting Windows-style line
            // endings on "\n" alone.
            lines.add(LyricLine(timeMs, text.trim()))
        }
    }
    // sortedBy is stable, so lines sharing a timestamp keep their order from the text;
    // findCurrentLyricIndex relies on this ascending order.
    return lines.sortedBy { it.time }
}

/**
 * Returns the last index whose start time is at or before the position, scanning from the end.
 * With times 0, 5000 and 9000, position 6000 returns 1; position 9000 returns 2.
 */
fun findCurrentLyricIndex(currentPosition: Long, lyrics: List<LyricLine>): Int {
    for (i in lyrics.indices.reversed()) {
        if (currentPosition >= lyrics[i].time) return i
    }
    // Reached when the list is empty or the position is earlier than the first line's time.
    return -1
}

/**
 * Formats milliseconds as m:ss, switching to h:mm:ss once an hour is reached; partial seconds are
 * dropped by integer division.
 */
private fun formatTime(millis: Long): String {
    val totalSeconds = millis / 1000
    val seconds = totalSeconds % 60
    val minutes = (totalSeconds / 60) % 60
    // For example, 3725000 ms gives 3725 seconds, so seconds 5, minutes 2 and hours 1, formatted
    // as "1:02:05"; 125000 ms gives "2:05".
    val hours = totalSeconds / 3600
    return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, seconds)
    else "%d:%02d".format(minutes, seconds)
}
