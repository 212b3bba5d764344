package com.example.xhy.ui.pages

// Maps a list index to the content type of the item at that index
internal class MusicPageItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        // The index must be within items, or the lookup throws.
        return contentType(items[index])
    }
}
