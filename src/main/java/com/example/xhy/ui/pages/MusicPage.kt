/*
 * Combines song search, a compact player and a full lyric dialog on one page. All data comes from
 * MusicPlayerViewModel flows and the theme colour from ThemeManager. The page sends only user
 * actions back: search, seek, previous, next, play/pause and download. The player panel appears
 * only once the play state holds a song. It shows the cover, a short scrolling lyric list, the
 * title and the controls. Results fill the space left below, each drawn as a MusicSongItem whose
 * tap goes through the view model. The lyric dialog is drawn over the whole column when its flag
 * is set.
 */
package com.example.xhy.ui.pages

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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Lyrics
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.xhy.data.MusicSearchResult
import com.example.xhy.ui.components.LazyItemContentType
import com.example.xhy.ui.components.LazyItemKey
import com.example.xhy.ui.components.LyricCoverContent
import com.example.xhy.ui.components.LyricDialog
import com.example.xhy.ui.components.LyricLine
import com.example.xhy.ui.components.LyricLineItem
import com.example.xhy.ui.components.NullItemContentType
import com.example.xhy.ui.components.PlayPauseIcon
import com.example.xhy.ui.components.parseLyricToLines
import com.example.xhy.ui.theme.Background
import com.example.xhy.ui.theme.TextPrimary
import com.example.xhy.ui.theme.TextSecondary
import com.example.xhy.ui.theme.ThemeManager
import com.example.xhy.ui.viewmodel.MusicPlayerViewModel

// 音乐点歌：搜索、播放、歌词与下载
@Composable
fun MusicPage(musicPlayerViewModel: MusicPlayerViewModel, onBack: () -> Unit) {
    // Used only to hand a context to downloadSong.
    val context = LocalContext.current
    val primaryColor by ThemeManager.primaryColor.collectAsState()
    val searchResults by musicPlayerViewModel.searchResults.collectAsState()
    val isSearching by musicPlayerViewModel.isSearching.collectAsState()
    val playState by musicPlayerViewModel.playState.collectAsState()
    val lyric by musicPlayerViewModel.lyric.collectAsState()
    // The typed search text survives configuration changes. The dialog flag uses plain remember
    // and resets to closed.
    var keywords by rememberSaveable { mutableStateOf("") }
    var showLyricDialog by remember { mutableStateOf(false) }
    // Reparsed only when the lyric object changes. A null lyric, or a null original text, parses
    // the empty string.
    val parsedLyric = remember(lyric) { parseLyricToLines(lyric?.originalLyric ?: "") }
    // Keys must be unique, so repeated lines are shown once.
    val lyricItems = remember(parsedLyric) { parsedLyric.distinct() }

    Column(modifier = Modifier.fillMaxSize().background(Background)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
            Text("音乐点歌", color = TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        // The keyboard's search action and the trailing button both call searchSongs with the
        // current text as is. Any handling of blank input is left to the view model.
        OutlinedTextField(
            value = keywords,
            onValueChange = { keywords = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            placeholder = { Text("搜索歌曲、歌手或专辑") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { musicPlayerViewModel.searchSongs(keywords) }),
            trailingIcon = {
                IconButton(onClick = { musicPlayerViewModel.searchSongs(keywords) }) {
                    Icon(Icons.Default.Search, "搜索")
                }
            }
        )
        // Shown only while a search is running, between the field and the results.
        if (isSearching) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(16.dp), color = primaryColor)
        }

        // As hasPlayingSong, but read from the collected state so that the player shows once a song loads.
        if (playState.song != null) {
            // Modifier order matters: 16dp of outer padding, then the rounded clip and dark fill,
            // then 12dp inside. This gives an inset rounded panel with padded content.
            Column(
                modifier = Modifier
                    .padding(16.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color(0xFF1A1A1A))
                    .padding(12.dp)
            ) {
                Row {
                    Card(modifier = Modifier.size(96.dp), shape = RoundedCornerShape(12.dp)) {
                        // LyricCoverContent returns a function that is called with the Card's
                        // content scope as its receiver.
                        LyricCoverContent(playState)(this)
                    }
                    Spacer(Modifier.width(12.dp))
                    // The fixed 96dp height matches the cover beside it. weight(1f) gives the
                    // lyrics the remaining width.
                    LazyColumn(modifier = Modifier.weight(1f).height(96.dp)) {
                        // The key is "time:text". For example, a line at time 1500 with text "a"
                        // gets "1500:a". Two entries with the same time and text would clash,
                        // which is why only the deduplicated list is passed.
                        items(
                            count = lyricItems.size,
                            key = LazyItemKey({ (it as LyricLine).let { line -> "${line.time}:${line.text}" } }, lyricItems),
                            contentType = LazyItemContentType(NullItemContentType, lyricItems)
                        ) { index ->
                            LyricLineItem(lyricItems, parsedLyric, playState, musicPlayerViewModel::seekTo)(this, index)
                        }
                    }
                }
                // Falls back to an empty title if the song is null.
                Text(
                    playState.song?.name ?: "",
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 8.dp)
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Previous, next and play/pause are passed as references, so each tap goes
                    // straight to the view model.
                    IconButton(onClick = musicPlayerViewModel::playPrevious) {
                        Icon(Icons.Default.SkipPrevious, "上一首", tint = Color.White)
                    }
                    // clip comes before background and clickable, so both the theme-coloured fill
                    // and the press feedback are circular.
                    Box(
                        modifier = Modifier
                            .size(48.dp)
                            .clip(CircleShape)
                            .background(primaryColor)
                            .clickable(onClick = musicPlayerViewModel::togglePlayPause),
                        contentAlignment = Alignment.Center
                    ) {
                        // PlayPauseIcon returns a composable function, which is called here with
                        // no arguments.
                        PlayPauseIcon(playState)()
                    }
                    IconButton(onClick = musicPlayerViewModel::playNext) {
                        Icon(Icons.Default.SkipNext, "下一首", tint = Color.White)
                    }
                    // Only sets the flag. The dialog itself is drawn at the end of the page,
                    // outside this column.
                    IconButton(onClick = { showLyricDialog = true }) {
                        Icon(Icons.Default.Lyrics, "歌词", tint = Color.White)
                    }
                }
            }
        }

        // weight(1f) gives the results whatever height the header, field, progress bar and player
        // leave, so the list scrolls within that space.
        LazyColumn(modifier = Modifier.weight(1f)) {
            // Keys come from song.id, so ids must be unique within one result list; LazyColumn
            // rejects duplicate keys.
            items(
                count = searchResults.size,
                key = MusicPageItemKey({ song: MusicSearchResult -> song.id }, searchResults),
                contentType = MusicPageItemContentType(MusicPageDefaultContentType, searchResults)
            ) { index ->
                MusicPageItemContent(searchResults, primaryColor, musicPlayerViewModel)(this, index)
            }
        }
    }

    // Placed after the column, so the dialog draws above the whole page. It reuses the page's play
    // state and lyric and sends every action to the same view model.
    if (showLyricDialog) {
        LyricDialog(
            playState = playState,
            lyric = lyric,
            onDismiss = { showLyricDialog = false },
            onPlayPause = musicPlayerViewModel::togglePlayPause,
            onPrevious = musicPlayerViewModel::playPrevious,
            onNext = musicPlayerViewModel::playNext,
            onSeek = musicPlayerViewModel::seekTo,
            onDownload = { songId, songName -> musicPlayerViewModel.downloadSong(context, songId, songName) }
        )
    }
}

// 搜索结果中的一首歌：封面、歌名、歌手与专辑
@Composable
fun MusicSongItem(song: MusicSearchResult, primaryColor: Color, onClick: () -> Unit) {
    // clickable comes before padding, so the whole padded row, not just its content, responds to a
    // tap.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // An empty cover URL becomes null, so no load is attempted and the tinted 48dp square
        // shows instead.
        AsyncImage(
            model = song.coverUrl.ifEmpty { null },
            contentDescription = "封面",
            modifier = Modifier.size(48.dp).clip(RoundedCornerShape(8.dp)).background(primaryColor.copy(alpha = 0.15f)),
            contentScale = ContentScale.Crop
        )
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(song.name, color = TextPrimary, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Artists are joined with " / ", then empty parts are dropped and the rest joined with
            // " - ". For example, ["A","B"] with album "X" gives "A / B - X", no artists with "X"
            // gives "X", and both empty gives "".
            Text(
                listOf(song.artists.joinToString(" / "), song.albumName).filter { it.isNotEmpty() }.joinToString(" - "),
                color = TextSecondary,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // Decorative only: the row's clickable handles the tap, so the icon has no handler or
        // description.
        Icon(Icons.Default.PlayArrow, contentDescription = null, tint = primaryColor)
    }
}
