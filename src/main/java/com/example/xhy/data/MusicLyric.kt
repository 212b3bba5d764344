/*
 * An immutable pair of lyric texts: the original and its translation.
 */
package com.example.xhy.data

data class MusicLyric(
    val originalLyric: String,
    val translatedLyric: String
)
