package com.obmedor.remote

/** A receive source (kind, name, host). */
data class Source(val kind: String = "", val name: String = "", val host: String = "")
