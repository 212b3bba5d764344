/*
 * Keeps a music player's screen state in StateFlows and drives a single MediaPlayer. Search
 * results from apiManager go into searchResults. playSong adds the song to an in-memory playlist
 * or reuses its index, then fetches the URL, lyric and detail, publishes a new PlayState and
 * builds a fresh player. Once the player is prepared, a loop runs once a second, copies the
 * playback position into playState and pushes it to the notification manager. Completion advances
 * with wrap-around, and stopPlayback always releases the old player before a new one is assigned.
 */
package com.example.xhy.ui.viewmodel

import android.app.DownloadManager
import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Environment
import android.widget.Toast
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.example.xhy.data.MusicApiManager
import com.example.xhy.data.MusicLyric
import com.example.xhy.data.MusicSearchResult
import com.example.xhy.ui.components.MusicNotificationManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The context is held for the view model's lifetime and used by MusicApiManager and
 * MusicNotificationManager.
 */
class MusicPlayerViewModel(private val context: Context) : ViewModel() {
    private val apiManager = MusicApiManager(context)
    /**
     * This is null before the first play and after stopPlayback; startPlayback replaces it with a
     * new instance for each song.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Any previous job is cancelled before a new one is stored, so at most one position loop runs.
     */
    private var positionUpdateJob: Job? = null
    private var notificationManager: MusicNotificationManager? = null

    // 初始化通知管理器
    init {
        // A construction failure is only printed; notificationManager stays null and every later
        // update call is skipped through the safe call.
        try {
            notificationManager = MusicNotificationManager(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // 搜索结果
    private val _searchResults = MutableStateFlow<List<MusicSearchResult>>(emptyList())
    val searchResults: StateFlow<List<MusicSearchResult>> = _searchResults

    // 搜索状态
    private val _isSearching = MutableStateFlow(false)
    val isSearching: StateFlow<Boolean> = _isSearching

    // 播放状态
    private val _playState = MutableStateFlow(PlayState())
    val playState: StateFlow<PlayState> = _playState

    // 歌词信息
    private val _lyric = MutableStateFlow<MusicLyric?>(null)
    val lyric: StateFlow<MusicLyric?> = _lyric

    // 播放列表
    private val _playlist = MutableStateFlow<List<MusicSearchResult>>(emptyList())
    val playlist: StateFlow<List<MusicSearchResult>> = _playlist

    // 播放列表索引
    private val _currentIndex = MutableStateFlow(-1)
    val currentIndex: StateFlow<Int> = _currentIndex

    // 搜索歌曲
    fun searchSongs(keywords: String) {
        // A blank query returns without touching isSearching or the current results.
        if (keywords.isBlank()) return

        viewModelScope.launch {
            _isSearching.value = true
            val results = apiManager.searchSongs(keywords)
            _searchResults.value = results
            _isSearching.value = false
        }
    }

    // 播放歌曲
    fun playSong(song: MusicSearchResult) {
        viewModelScope.launch {
            // 检查歌曲是否在播放列表中
            val currentList = _playlist.value.toMutableList()
            // Songs are matched by id, so replaying an entry does not duplicate it. For example,
            // playing A with playlist [A, B] selects index 0.
            val existingIndex = currentList.indexOfFirst { it.id == song.id }

            if (existingIndex == -1) {
                // 添加到播放列表
                currentList.add(song)
                _playlist.value = currentList
                // An appended song becomes the last index; for example, a list of 2 grows to 3 and
                // the index becomes 2.
                _currentIndex.value = currentList.size - 1
            } else {
                // 直接播放
                _currentIndex.value = existingIndex
            }

            // 获取歌曲播放地址
            val url = apiManager.getSongUrl(song.id) ?: return@launch

            // 获取歌词
            val lyric = apiManager.getLyric(song.id)
            _lyric.value = lyric

            // 更新播放状态
            val songWithDetails = apiManager.getSongDetail(song.id) ?: song
            // A fresh PlayState resets currentPosition to 0 and marks playing before the player is
            // prepared; duration is overwritten once preparation finishes.
            _playState.value = PlayState(
                song = songWithDetails,
                url = url,
                isPlaying = true,
                duration = songWithDetails.duration
            )

            // 更新通知
            notificationManager?.updateNotification(_playState.value)

            // 开始播放
            startPlayback(url)
        }
    }

    // 播放播放列表中的歌曲
    fun playByIndex(index: Int) {
        val currentList = _playlist.value
        // Out-of-range indexes, including -1, are ignored.
        if (index >= 0 && index < currentList.size) {
            playSong(currentList[index])
        }
    }

    // 切换播放/暂停
    fun togglePlayPause() {
        // With no player this does nothing.
        mediaPlayer?.let { player ->
            if (player.isPlaying) {
                player.pause()
                _playState.value = _playState.value.copy(isPlaying = false)
                stopPositionUpdate()
                // 更新通知
                notificationManager?.updateNotification(_playState.value)
            } else {
                player.start()
                _playState.value = _playState.value.copy(isPlaying = true)
                startPositionUpdate()
                // 更新通知
                notificationManager?.updateNotification(_playState.value)
            }
        }
    }

    // 播放上一首
    fun playPrevious() {
        val currentIndex = _currentIndex.value
        val currentList = _playlist.value
        if (currentList.isNotEmpty()) {
            // This wraps backward: for size 3 and index 0 the result is 2, and an index of -1 also
            // goes to the last song.
            val newIndex = if (currentIndex > 0) currentIndex - 1 else currentList.size - 1
            playByIndex(newIndex)
        }
    }

    // 播放下一首
    fun playNext() {
        val currentIndex = _currentIndex.value
        val currentList = _playlist.value
        if (currentList.isNotEmpty()) {
            // This wraps forward: for size 3 and index 2 the result is 0, and an index of -1 gives
            // 0.
            val newIndex = if (currentIndex < currentList.size - 1) currentIndex + 1 else 0
            playByIndex(newIndex)
        }
    }

    // 跳转到指定位置
    fun seekTo(position: Long) {
        // The millisecond position is narrowed to Int for MediaPlayer, and the state is updated
        // even when no player exists.
        mediaPlayer?.seekTo(position.toInt())
        _playState.value = _playState.value.copy(currentPosition = position)
    }

    // 开始播放
    private fun startPlayback(url: String) {
        // Any failure while building the player marks the state as not playing and leaves
        // mediaPlayer unassigned.
        try {
            // 如果已经有播放器实例，先停止并释放
            stopPlayback()

            // 创建新的播放器实例
            mediaPlayer = MediaPlayer().apply {
                setAudioAttributes(
                    android.media.AudioAttributes.Builder()
                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                        .build()
                )

                setDataSource(url)
                prepareAsync()

                // Playback starts only here, after the asynchronous preparation completes.
                setOnPreparedListener { mp ->
                    mp.start()
                    _playState.value = _playState.value.copy(
                        isPlaying = true,
                        duration = mp.duration.toLong()
                    )

                    // 开始更新播放位置
                    startPositionUpdate()
                    // 更新通知
                    notificationManager?.updateNotification(_playState.value)
                }

                // At the end of a track, playNext runs, which loops back to the first song after
                // the last one.
                setOnCompletionListener {
                    playNext() // 自动播放下一首
                }

                setOnErrorListener { mp, what, extra ->
                    _playState.value = _playState.value.copy(isPlaying = false)
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener and the player does not skip to the next track.
                    true
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            _playState.value = _playState.value.copy(isPlaying = false)
        }
    }

    // 停止播放
    private fun stopPlayback() {
        stopPositionUpdate()
        mediaPlayer?.let { player ->
            try {
                // stop is called only while playing, but release always runs.
                if (player.isPlaying) {
                    player.stop()
                }
                player.release()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        mediaPlayer = null
    }

    // 开始更新播放位置
    private fun startPositionUpdate() {
        // 取消之前的更新任务
        positionUpdateJob?.cancel()
        // 每秒更新一次播放位置
        positionUpdateJob = viewModelScope.launch {
            // The loop runs until the job is cancelled, and delay is its cancellation point. While
            // paused, the last position stays unchanged.
            while (true) {
                mediaPlayer?.let { player ->
                    if (player.isPlaying) {
                        _playState.value = _playState.value.copy(
                            currentPosition = player.currentPosition.toLong()
                        )
                        // 更新通知
                        notificationManager?.updateNotification(_playState.value)
                    }
                }
                delay(1000) // 每秒更新一次
            }
        }
    }

    // 停止更新播放位置
    private fun stopPositionUpdate() {
        positionUpdateJob?.cancel()
        positionUpdateJob = null
    }

    // 检查是否有正在播放的歌曲
    fun hasPlayingSong(): Boolean = _playState.value.song != null

    // 下载歌曲
    fun downloadSong(context: Context, songId: Long, songName: String) = viewModelScope.launch {
        try {
            // 获取歌曲的音频地址；没有地址时落到下载失败
            val downloadUrl = apiManager.getSongUrl(songId)!!

            // 使用系统DownloadManager下载
            val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val request = DownloadManager.Request(Uri.parse(downloadUrl))
                .setTitle(songName)
                .setDescription("正在下载: $songName")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_MUSIC, "$songName.mp3")
                .setAllowedOverMetered(true)

            downloadManager.enqueue(request)

            // 显示下载开始提示
            Toast.makeText(context, "开始下载: $songName", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCleared() {
        super.onCleared()
        // 停止通知
        notificationManager?.stopNotification()
        // This stops the notification, then releases the player. viewModelScope is cancelled on
        // clearing, which also ends the position loop.
        stopPlayback()
    }

    class Factory(private val context: Context) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // modelClass is ignored, and this always builds a MusicPlayerViewModel; the cast is
            // unchecked.
            return MusicPlayerViewModel(context) as T
        }
    }
}
