package com.c0x12c.client.response

/** A review case as listed in the review. */
data class ReviewCaseSummary(
    val title: String,
    val summary: String,
    val body: String,
    val reasons: List<ReviewReason>,
    val files: List<String>,
    val symbolChangeCount: Int,
    val totalAdded: Int,
    val totalRemoved: Int,
)
