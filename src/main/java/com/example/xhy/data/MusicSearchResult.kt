/*
 * An immutable record for one search hit, carrying its id, titles, artists, cover link and
 * duration.
 */
package com.example.xhy.data

data class MusicSearchResult(
    val id: Long,
    val name: String,
    val artists: List<String>,
    val albumName: String,
    val coverUrl: String,
    val duration: Long
)
