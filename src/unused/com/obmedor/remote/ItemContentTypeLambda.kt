package com.obmedor.remote

// Maps a lazy list index to the content type of the item at that index.
class ItemContentTypeLambda(
  val contentType: (RxSeenStation) -> Any?, val items: List<RxSeenStation>) : Function1<Int, Any?> {
  /**
   * Index must be within items, or the list lookup throws.
   */
  override fun invoke(index: Int) = contentType(items[index])
}
