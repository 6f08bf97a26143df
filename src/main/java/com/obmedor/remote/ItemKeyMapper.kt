package com.obmedor.remote

// Maps a list index to the key of the item at that index.
class ItemKeyMapper(
    private val key: (Receiver) -> Any,
    private val items: List<Receiver>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
