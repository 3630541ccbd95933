package com.c0x12c.client.response

/** A resolved revision of a review range. */
data class RevisionResponse(
    val rev: String,
    val sha: String?,
    val label: String,
    val warning: String? = null,
)
