package com.c0x12c.client.response

/** A line range of a file, optionally naming the symbol there. */
data class CodeLocation(
    val path: String,
    val startLine: Int,
    val endLine: Int,
    val symbol: String? = null,
)
