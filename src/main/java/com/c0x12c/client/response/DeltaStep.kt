package com.c0x12c.client.response

/** A step of a function with its status and both sides. */
data class DeltaStep(
    val id: Int,
    val status: String,
    val kind: String,
    val base: StepSide?,
    val head: StepSide?,
)
