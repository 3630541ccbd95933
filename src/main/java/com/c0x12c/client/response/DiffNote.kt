package com.c0x12c.client.response

/** A finding pinned to one line of one side of a file diff. */
data class DiffNote(
    val side: String,
    val line: Int,
    val code: String,
    val title: String,
    val text: String,
    val reviewFile: String?,
)
