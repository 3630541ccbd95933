package com.c0x12c.client.response

/** A changed function in a file diff, with its lines on both sides and its review case. */
data class DiffFunction(
    val name: String,
    val status: String,
    val baseStartLine: Int?,
    val baseEndLine: Int?,
    val headStartLine: Int?,
    val headEndLine: Int?,
    val reviewFile: String?,
)
