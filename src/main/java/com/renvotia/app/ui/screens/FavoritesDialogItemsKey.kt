package com.renvotia.app.ui.screens

// Maps an item index to the key of the item at that index
class FavoritesDialogItemsKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * Keys must be unique per item, because a lazy list rejects duplicate keys.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
