package com.c0x12c.client.response

/** One thing a reviewer should look at, with the lines it refers to on either side. */
data class ReviewFinding(
    val kind: String,
    val title: String,
    val message: String,
    val beforeLine: Int?,
    val afterLine: Int?,
)
