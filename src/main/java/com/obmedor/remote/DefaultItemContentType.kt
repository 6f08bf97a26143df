package com.obmedor.remote

// Default content type for lazy list items: none.
val defaultItemContentType: (Any?) -> Any? = { null }
