/*
 * Holds one lyric line's timestamp and text; equality compares both fields.
 */
package com.example.xhy.ui.components

data class LyricLine(val time: Long, val text: String)
