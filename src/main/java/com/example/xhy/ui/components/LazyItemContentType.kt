/*
 * Turns a list index into that lyric line's content type; out-of-range indexes throw.
 */
package com.example.xhy.ui.components

class LazyItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<LyricLine>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
