package com.c0x12c.git

/** What tells that a working-tree file changed: its size and modification time. */
data class GitFileStamp(
    val size: Long,
    val modifiedAt: Long,
)
