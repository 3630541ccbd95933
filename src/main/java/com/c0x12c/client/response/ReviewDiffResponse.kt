package com.c0x12c.client.response

/** The diff of one file: both texts, the edits, the changed functions and the notes. */
data class ReviewDiffResponse(
    val base: String?,
    val head: String?,
    val edits: List<LineEditResponse>,
    val functions: List<DiffFunction> = emptyList(),
    val notes: List<DiffNote> = emptyList(),
    val serverError: String? = null,
)
