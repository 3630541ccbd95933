// Part of a small line-based stand-in for the source-parser library, which cannot be had here.
package com.c0x12c.sourceparser.parse

/** The symbols of one file, in line order, and the calls made inside its callables. */
data class ParsedSource(val symbols: List<ParsedSymbol>, val calls: List<ParsedCall>)
