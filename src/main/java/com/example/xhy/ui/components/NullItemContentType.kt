package com.example.xhy.ui.components

// Default contentType lambda of LazyListScope.items: yields no value for any item.
object NullItemContentType : (Any?) -> Any? {
    /**
     * Ignores the item and returns null for every input, including null.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
