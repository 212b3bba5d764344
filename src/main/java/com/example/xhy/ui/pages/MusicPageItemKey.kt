package com.example.xhy.ui.pages

// Maps a list index to the key of the item at that index
internal class MusicPageItemKey<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
    override operator fun invoke(index: Int): Any {
        // The index must be within items. Keys must be unique, or the lazy list throws.
        return key(items[index])
    }
}
