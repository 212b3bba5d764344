/*
 * Turns a list index into that lyric line's key using the wrapped lambda.
 */
package com.example.xhy.ui.components

class LazyItemKey(
    private val key: (Any?) -> Any,
    private val items: List<LyricLine>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
