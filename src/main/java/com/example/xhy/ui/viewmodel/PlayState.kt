package com.example.xhy.ui.viewmodel

import com.example.xhy.data.MusicSearchResult

// 播放状态数据类
data class PlayState(
    val isPlaying: Boolean = false,
    val currentPosition: Long = 0L,
    val duration: Long = 0L,
    val song: MusicSearchResult? = null,
    val url: String? = null
)
