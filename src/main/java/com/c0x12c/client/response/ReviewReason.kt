package com.c0x12c.client.response

/** Why a review case is in the queue. */
data class ReviewReason(
    val label: String,
    val detail: String,
)
