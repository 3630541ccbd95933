package com.c0x12c.client.response

/** One row of the side-by-side step view: a base step, a head step, or both. */
data class DeltaRow(
    val base: Int? = null,
    val head: Int? = null,
)
