// Part of a small line-based stand-in for the source-parser library, which cannot be had here.
package com.c0x12c.sourceparser.parse

/** A block of a callable: "entry", "branch", "loop", "return" or "throw"; [text] is its first line, trimmed. */
data class ParsedBlock(val kind: String, val title: String, val text: String, val line: Int, val endLine: Int)
