/*
 * Draws one search-result row per lazy-list index by reading that song from the captured list and
 * passing a click callback that asks the view model to play it.
 */
package com.example.xhy.ui.pages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.example.xhy.data.MusicSearchResult
import com.example.xhy.ui.viewmodel.MusicPlayerViewModel

// Renders one song row of the search results; clicking it plays the song
internal class MusicPageItemContent(
    private val items: List<MusicSearchResult>,
    private val primaryColor: Color,
    private val musicPlayerViewModel: MusicPlayerViewModel,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // Throws if index falls outside items.
        val song = items[index]
        MusicSongItem(song, primaryColor) {
            musicPlayerViewModel.playSong(song)
        }
    }
}
