package com.c0x12c.git

/** A changed file between two revisions; status is added, modified, deleted or renamed. */
data class GitChange(
    val path: String,
    val oldPath: String?,
    val status: String,
    val basePath: String?,
    val headPath: String?,
)
