/*
 * A revision value type in which a null sha marks the working tree.
 */
package com.c0x12c.git

/** A revision of a range: a commit, or the working tree when [sha] is null. */
data class GitRevision(
    val rev: String,
    val sha: String?,
    val label: String,
) {
    fun isWorktree(): Boolean = sha == null
}
