package com.lorrilia.core

/** A content category. */
data class IptvCategory(
    val id: String = "",
    val name: String = "",
    val type: IptvContentType = IptvContentType.LIVE,
)
