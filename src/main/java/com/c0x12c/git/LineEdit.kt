package com.c0x12c.git

/** One hunk of a line diff, with 1-based starts as a unified diff header prints them. */
data class LineEdit(
    val baseStart: Int,
    val baseLines: Int,
    val headStart: Int,
    val headLines: Int,
)
