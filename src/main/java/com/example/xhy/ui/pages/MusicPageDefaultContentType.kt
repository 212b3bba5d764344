package com.example.xhy.ui.pages

// Default content type of the song list items: always null
internal object MusicPageDefaultContentType : (Any?) -> Nothing? {
    /**
     * Null gives every row the same content type, so all row slots are interchangeable.
     */
    override operator fun invoke(item: Any?): Nothing? {
        return null
    }
}
