package com.c0x12c.client.response

/** A review of a range: its revisions, cases, changed files and totals. */
data class ReviewResponse(
    val base: RevisionResponse,
    val head: RevisionResponse,
    val reviewFiles: List<ReviewCaseSummary>,
    val changeCount: Int,
    val totalAdded: Int,
    val totalRemoved: Int,
    val findingCount: Int,
    val warnings: List<String>,
    val fileChanges: List<FileChange>,
    val reviewReady: Boolean,
    val workspaceName: String,
)
