package com.c0x12c.client.response

/** The steps that run before an exit at [line]: always ([reached]) or on some paths ([maybe]). */
data class ExitPath(
    val line: Int,
    val reached: List<Int>,
    val maybe: List<Int>,
)
