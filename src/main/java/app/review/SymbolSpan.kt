/*
 * Cuts a parsed symbol's 1-based, inclusive line span from its source outline, collapses
 * whitespace in its text and signature, and tests overlap with line ranges.
 */
package app.review

import com.c0x12c.sourceparser.parse.ParsedSymbol

class SymbolSpan(val symbol: ParsedSymbol, val source: SourceOutline) {
    val text: String = source.lines
        .subList((symbol.startLine - 1).coerceIn(0, source.lines.size), symbol.endLine.coerceIn(0, source.lines.size))
        .joinToString("\n")

    val normalizedText: String = source.joinNonBlankLines(text)

    val normalizedSignature: String = symbol.signature.replace(Regex("\\s+"), " ").trim()

    fun toFlowGraph(): FlowGraph =
        FlowGraph(symbol, source.lines, source.source.calls)

    fun overlaps(start: Int, count: Int): Boolean {
        if (count <= 0) return false
        val rangeEnd = start + count - 1
        return start <= symbol.endLine && rangeEnd >= symbol.startLine
    }
}
