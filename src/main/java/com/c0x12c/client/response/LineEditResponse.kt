package com.c0x12c.client.response

/** One hunk of a line diff, with 1-based starts. */
data class LineEditResponse(
    val baseStart: Int,
    val baseLines: Int,
    val headStart: Int,
    val headLines: Int,
)
