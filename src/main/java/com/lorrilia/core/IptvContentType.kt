package com.lorrilia.core

/** Kind of IPTV content. */
enum class IptvContentType { LIVE, MOVIE, SERIES }
