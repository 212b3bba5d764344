package com.example.xhy.ui.components

// Default per-item lambda of LazyListScope.items: yields no value for any item.
object NullItemKey : (Any?) -> Any? {
    /**
     * Ignores the item and returns null for every input, including null.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
