/*
 * A thin entry point to the source parser: the one place where a file's text becomes a
 * ParsedSource of symbols and calls.
 */
package app.review

import com.c0x12c.sourceparser.Language
import com.c0x12c.sourceparser.parse.ParsedSource
import com.c0x12c.sourceparser.parse.SourceParser

/** Parses one file's text into symbols and calls, through the source parser. */
object OutlineParser {
    fun parse(path: String, language: Language, text: String): ParsedSource = SourceParser.parse(path, language, text)
}
