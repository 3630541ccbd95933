package app.review

import com.c0x12c.sourceparser.Language
import com.c0x12c.sourceparser.parse.ParsedSource
import com.c0x12c.sourceparser.parse.ParsedSymbol

class SourceOutline(
    val path: String,
    text: String,
    val source: ParsedSource,
    private val language: Language
) {
    // Python keeps its leading indentation; other languages are trimmed on both sides.
    fun joinNonBlankLines(text: String): String =
        text.lineSequence().map { trimLine(it) }.filter { it.isNotEmpty() }.joinToString("\n")

    private fun trimLine(line: String): String = if (language == Language.PYTHON) line.trimEnd() else line.trim()

    val lines: List<String> = text.lines()

    // Outermost callables only: those not strictly enclosed by another callable.
    val functions: List<SymbolSpan> = run {
        val callables = source.symbols.filter { it.callable }
        // Callables with identical spans do not enclose each other, so both are kept.
        callables.filter { f -> callables.none { o -> o !== f && o.startLine <= f.startLine && o.endLine >= f.endLine &&
            (o.startLine < f.startLine || o.endLine > f.endLine) } }
            .map { SymbolSpan(it, this) }
    }

    val dataSymbols: List<ParsedSymbol> = source.symbols.filter { !it.callable }
}
