package com.obmedor.remote

// Default content type for every list item: none.
object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
