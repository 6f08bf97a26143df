package com.obmedor.remote

// Maps a lazy list index to the key of the item at that index.
class ItemKeyLambda(val key: (RxSeenStation) -> Any, val items: List<RxSeenStation>) :
  Function1<Int, Any> {
  /**
   * Index must be within items, or the list lookup throws.
   */
  override fun invoke(index: Int) = key(items[index])
}
