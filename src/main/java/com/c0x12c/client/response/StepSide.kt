package com.c0x12c.client.response

/** One side of a step: its lines, title, text, nesting depth and calls. */
data class StepSide(
    val startLine: Int,
    val endLine: Int,
    val title: String,
    val text: String,
    val depth: Int,
    val labels: List<String>,
)
