// Part of a small line-based stand-in for the source-parser library, which cannot be had here.
package com.c0x12c.sourceparser.parse

/**
 * One declaration. [id] is "path#qualified"; [owner] is the qualified name of the
 * enclosing class-like symbol; lines are 1-based and inclusive; only callables carry [blocks].
 */
data class ParsedSymbol(
    val id: String,
    val name: String,
    val qualified: String,
    val kind: String,
    val owner: String?,
    val startLine: Int,
    val endLine: Int,
    val callable: Boolean,
    val signature: String,
    val blocks: List<ParsedBlock>,
)
