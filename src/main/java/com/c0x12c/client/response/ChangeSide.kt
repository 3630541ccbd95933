package com.c0x12c.client.response

/** One side of a changed symbol: its lines and signature. */
data class ChangeSide(
    val startLine: Int,
    val endLine: Int,
    val signature: String,
)
