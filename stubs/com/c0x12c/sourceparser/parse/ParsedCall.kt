// Part of a small line-based stand-in for the source-parser library, which cannot be had here.
package com.c0x12c.sourceparser.parse

/** A call to [name] on [line], made by the callable [callerId]; [receiver] is the identifier before the dot. */
data class ParsedCall(val callerId: String, val name: String, val receiver: String?, val line: Int)
