package com.obmedor.remote

// Maps a list index to the content type of the item at that index.
class ItemTypeMapper(
    private val contentType: (Receiver) -> Any?,
    private val items: List<Receiver>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
