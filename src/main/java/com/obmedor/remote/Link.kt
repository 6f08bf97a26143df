package com.obmedor.remote

// Connection state and the path in use.
enum class Link { NONE, CONNECTING, LAN, SITE }
