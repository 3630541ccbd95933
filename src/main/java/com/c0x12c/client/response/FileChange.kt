package com.c0x12c.client.response

/** A changed file with its line counts, an optional note and the review cases it belongs to. */
data class FileChange(
    val path: String,
    val oldPath: String?,
    val status: String,
    val added: Int,
    val removed: Int,
    val note: String?,
    val reviewFiles: List<String> = emptyList(),
)
