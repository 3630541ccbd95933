package com.c0x12c.client.response

/** One exit of a function compared between base and head. */
data class DeltaExit(
    val step: Int,
    val label: String,
    val base: ExitPath?,
    val head: ExitPath?,
    val differences: List<String>,
)
