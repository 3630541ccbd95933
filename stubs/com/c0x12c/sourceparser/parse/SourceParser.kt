// Part of a small line-based stand-in for the source-parser library, which cannot be had here.
package com.c0x12c.sourceparser.parse

import com.c0x12c.sourceparser.Language

/**
 * Reads symbols, control-flow blocks and calls from source text, line by line:
 * braces end Kotlin and Java bodies, indentation ends Python ones.
 */
object SourceParser {
    /** Parses the [text] of the file at [path]; odd input gives rough spans, never an error. */
    fun parse(path: String, language: Language, text: String): ParsedSource = Scan(path, language, text).run()

    private val lead = Regex("""^\s*(?:@[\w.:]+(?:\([^)]*\))?\s*)*""")
    private val ktClass = Regex("""^(?:[a-z]+\s+)*(class|interface|object)\s+([A-Za-z_]\w*)""")
    private val ktCompanion = Regex("""^(?:[a-z]+\s+)*companion\s+object\b""")
    private val ktFun = Regex("""^(?:[a-z]+\s+)*fun\s+(?:<.*?>\s*)?(?:[^(]*\.)?([A-Za-z_]\w*)\s*\(""")
    private val ktProperty = Regex("""^(?:[a-z]+\s+)*(?:val|var)\s+(?:<.*?>\s*)?(?:[^=:(]*\.)?([A-Za-z_]\w*)""")
    private val javaType = Regex("""^(?:[a-z-]+\s+)*(class|interface|enum|record)\s+([A-Za-z_$][\w$]*)""")
    private val javaMember = Regex("""^((?:[\w$<>\[\].,?&]+\s+)*)([A-Za-z_$][\w$]*)\s*([(=;,\[])""")
    private val pyDef = Regex("""^(?:async\s+)?(def|class)\s+([A-Za-z_]\w*)""")
    private val pyVariable = Regex("""^([A-Za-z_]\w*)\s*(?::[^=]*)?=(?!=)""")
    private val bracedStatement =
        Regex("""^\s*(\}\s*)?(else\s+if|if|else|when|switch|try|catch|for|while|do|return|throw)\b""")
    private val pyStatement = Regex("""^\s*()(elif|if|else|try|except|match|for|while|async\s+for|return|raise)\b""")
    private val pyMatch = Regex("""^\s*match\s+[^=].*:\s*$""")
    private val elvisExit = Regex("""\?:\s*(return|throw)\b""")
    private val call = Regex("""(?<![\w@$])(?:([A-Za-z_]\w*)\s*\??\.\s*)?([A-Za-z_]\w*)\s*\(""")
    private val generics = Regex("""<[^<>]*>""")
    private val keywords = setOf(
        "if", "else", "for", "while", "do", "when", "switch", "case", "catch", "try", "return", "throw", "new",
        "fun", "def", "class", "synchronized", "elif", "except", "with", "assert", "in", "is", "not", "and",
        "or", "raise", "yield", "lambda", "package", "import",
    )
    private val headerEnds = listOf(",", ":")
    private val headerStarts = listOf("{", ":", "=", "where ")
    private val exprEnds = listOf("=", "+", "-", "*", "/", ".", ",", "&&", "||", "?:", "->")
    private val exprStarts = listOf(".", "?.", "?:", "&&", "||", "+", "-", "*", "/", "as ", "else", "->")

    /** A 0-based line and column; col -1 marks a header that ends without a body. */
    private class Pos(val line: Int, val col: Int)

    /** A symbol being collected; [level] is the brace depth or the indent of its body. */
    private class Open(
        val id: String, val name: String, val qualified: String, val kind: String, val owner: String?,
        val start: Int, val end: Int, val signature: String, val level: Int,
    ) {
        val callable = kind == "function"
        val classLike = kind == "class" || kind == "interface" || kind == "object"
        val blocks = mutableListOf<ParsedBlock>()
    }

    private class Scan(private val path: String, language: Language, text: String) {
        private val python = language == Language.PYTHON
        private val java = language == Language.JAVA
        private val raw = text.lines()
        private val code = mutableListOf<String>() // strings and comments blanked
        private val clean = mutableListOf<String>() // comments blanked
        private val depth: IntArray // open braces (for Python: brackets) before each line
        private val open = ArrayDeque<Open>()
        private val symbols = mutableListOf<Open>()
        private val calls = mutableListOf<ParsedCall>()
        private val names = mutableSetOf<Pair<Int, Int>>() // line and column of each declared name

        init {
            scrub(text)
            val opens = if (python) "([{" else "{"
            val closes = if (python) ")]}" else "}"
            var d = 0
            depth = IntArray(code.size) { i ->
                d.also { d += code[i].count { it in opens } - code[i].count { it in closes } }
            }
        }

        fun run(): ParsedSource {
            for (i in code.indices) {
                open.removeAll { it.end < i }
                if (code[i].isBlank()) continue
                declare(i)
                val fn = open.lastOrNull { it.callable } ?: continue
                if (i > fn.start) block(i)?.let { fn.blocks.add(it) }
                for (m in call.findAll(code[i])) {
                    val name = m.groups[2]!!
                    if (name.value in keywords || (i to name.range.first) in names) continue
                    calls.add(ParsedCall(fn.id, name.value, m.groups[1]?.value, i + 1))
                }
            }
            val result = symbols.map {
                ParsedSymbol(it.id, it.name, it.qualified, it.kind, it.owner, it.start + 1, it.end + 1,
                    it.callable, it.signature, it.blocks.toList())
            }
            return ParsedSource(result, calls.toList())
        }

        /** Fills [code] and [clean]: each character keeps its column, hidden ones become spaces. */
        private fun scrub(text: String) {
            val c = StringBuilder()
            val k = StringBuilder()
            var close: String? = null // what ends the open string or comment ("\n" for a line comment)
            var i = 0
            while (i < text.length) {
                val ch = text[i]
                val triple = "$ch$ch$ch"
                val q = close
                val comment = q == "\n" || q == "*/"
                var n = 1
                var hide = q != null
                when {
                    ch == '\n' || ch == '\r' -> if (q?.length == 1) close = null
                    q == null -> close = when {
                        python && ch == '#' || !python && text.startsWith("//", i) -> "\n".also { hide = true }
                        !python && text.startsWith("/*", i) -> "*/".also { hide = true; n = 2 }
                        (ch == '"' || python && ch == '\'') && text.startsWith(triple, i) -> triple.also { n = 3 }
                        ch == '"' || ch == '\'' -> "$ch"
                        else -> null
                    }
                    !comment && ch == '\\' && text.getOrNull(i + 1)?.let { it != '\n' && it != '\r' } == true -> n = 2
                    text.startsWith(q, i) -> {
                        close = null
                        n = q.length
                    }
                }
                if (ch == '\n' || ch == '\r') hide = false
                for (x in text.substring(i, i + n)) {
                    c.append(if (hide) ' ' else x)
                    k.append(if (hide && (comment || q == null)) ' ' else x)
                }
                i += n
            }
            code.addAll(c.toString().lines())
            clean.addAll(k.toString().lines())
        }

        /** Records the declaration that starts on line [i], if any. */
        private fun declare(i: Int) {
            val from = lead.find(code[i])!!.value.length
            val s = code[i].substring(from)
            if (s.isBlank()) return
            val top = open.lastOrNull()
            val level = if (python) indent(i) else depth[i]
            val direct = if (top == null) level == 0 && !java else top.classLike && level == top.level
            fun col(m: MatchResult, g: Int) = from + m.groups[g]!!.range.first
            if (python) {
                val d = pyDef.find(s)
                val v = pyVariable.find(s)
                val kind = if (d?.groupValues?.get(1) == "def") "function" else "class"
                if (d != null) add(i, d.groupValues[2], col(d, 2), kind, ":")
                else if (v != null && direct) add(i, v.groupValues[1], col(v, 1), "variable", "=")
            } else if (java) {
                val t = javaType.find(s)
                val m = javaMember.find(s)
                val type = if (t?.groupValues?.get(1) == "interface") "interface" else "class"
                val method = m?.groupValues?.get(3) == "("
                val member = if (method) "function" else "field"
                val stops = if (method) "{;" else "=;"
                if (t != null) add(i, t.groupValues[2], col(t, 2), type, "{;")
                else if (m != null && direct && isMember(m, top)) add(i, m.groupValues[2], col(m, 2), member, stops)
            } else {
                val t = ktClass.find(s)
                val companion = ktCompanion.find(s)
                val f = ktFun.find(s)
                val p = ktProperty.find(s)
                when {
                    t != null -> add(i, t.groupValues[2], col(t, 2), t.groupValues[1], "{=")
                    companion != null -> add(i, "Companion", from, "object", "{=", from + companion.range.last + 1)
                    f != null -> add(i, f.groupValues[1], col(f, 1), "function", "{=")
                    p != null && direct -> add(i, p.groupValues[1], col(p, 1), "property", "={")
                }
            }
        }

        /** Whether a Java class-body line declares a method or constructor (with "(") or a field. */
        private fun isMember(m: MatchResult, owner: Open?): Boolean {
            val prefix = m.groupValues[1].trim()
            if (m.groupValues[2] in keywords || prefix.substringAfterLast(' ') in keywords) return false
            if (m.groupValues[3] == "(") return prefix.isNotEmpty() || m.groupValues[2] == owner?.name
            var type = prefix
            while (generics.containsMatchIn(type)) type = type.replace(generics, "")
            return prefix.isNotEmpty() && ',' !in type
        }

        /** Opens a symbol named at [col] of line [i]; its header runs from [after] to the first of [stops]. */
        private fun add(i: Int, name: String, col: Int, kind: String, stops: String, after: Int = col + name.length) {
            if (name in keywords) return
            val p = findBody(i, after, stops)
            val data = kind == "property" || kind == "field" || kind == "variable"
            val end = maxOf(i, if (data) end(i, skip(i, 0)).line else bodyEnd(i, p))
            val owner = open.lastOrNull { it.classLike }?.qualified
            val qualified = if (owner == null) name else "$owner.$name"
            val level = if (!python) depth[i] + 1 else nextCode(p.line)?.let { indent(it) } ?: -1
            val signature = (i..p.line).joinToString(" ") { l ->
                (if (l == p.line && p.col >= 0) clean[l].substring(0, p.col) else clean[l]).trim()
            }.trim()
            val symbol = Open("$path#$qualified", name, qualified, kind, owner, i, end, signature, level)
            if (symbol.callable) symbol.blocks.add(ParsedBlock("entry", name, raw[i].trim(), i + 1, end + 1))
            symbols.add(symbol)
            open.add(symbol)
            names.add(i to col)
        }

        /** The block that starts on line [i] of a callable body, if any. */
        private fun block(i: Int): ParsedBlock? {
            if (python && depth[i] > 0) return null // a line inside a bracketed expression
            val m = (if (python) pyStatement else bracedStatement).find(code[i])
                ?: return (if (python) null else elvisExit.find(code[i]))
                    ?.let { exit(i, it.groups[1]!!.range.first, it.groupValues[1]) }
            val word = m.groupValues[2].substringAfterLast(' ')
            val after = m.range.last + 1
            return when {
                word == "return" || word == "throw" || word == "raise" ->
                    exit(i, m.groups[2]!!.range.first, if (word == "return") "return" else "throw")
                word == "while" && m.groupValues[1].isNotEmpty() -> null // the tail of a do-while
                word == "match" && !pyMatch.containsMatchIn(code[i]) -> null
                else -> {
                    val last = if (python) bodyEnd(i, findBody(i, after, ":")) else blockEnd(i, after)
                    val plain = clean[i].trim().removePrefix("}").trim().removeSuffix("{").removeSuffix(":").trim()
                    val title = if (word == "when" || word == "switch" || word == "match") "Match $plain" else plain
                    val kind = if (word == "for" || word == "while" || word == "do") "loop" else "branch"
                    ParsedBlock(kind, title.take(80), raw[i].trim(), i + 1, last + 1)
                }
            }
        }

        /** A return or throw block whose keyword is at [col] of line [i]. */
        private fun exit(i: Int, col: Int, kind: String): ParsedBlock {
            val title = clean[i].substring(col).trim().trimEnd(';', '{', ' ')
            return ParsedBlock(kind, title.take(80), raw[i].trim(), i + 1, end(i, col).line + 1)
        }

        /** The last line of a Kotlin or Java statement whose keyword ends at [col] of line [i]. */
        private fun blockEnd(i: Int, col: Int): Int {
            var l = i
            var c = skip(i, col)
            if (code[l].getOrNull(c) == '(') end(l, c).let { l = it.line; c = skip(l, it.col + 1) }
            if (c < code[l].length) return end(l, c).line
            val next = nextCode(l) ?: return l
            return end(next, skip(next, 0)).line
        }

        /** The last line of a declaration or Python statement on line [i] whose header stopped at [p]. */
        private fun bodyEnd(i: Int, p: Pos): Int {
            if (p.col < 0) return p.line
            val rest = skip(p.line, p.col + 1)
            return when (code[p.line][p.col]) {
                '{' -> end(p.line, p.col).line
                '=' -> end(p.line, rest, goOn = true).line
                ':' -> if (rest < code[p.line].length) end(p.line, rest).line else indentEnd(p.line, indent(i))
                else -> p.line
            }
        }

        /** The first of [stops] outside brackets from [line]/[col]; a Kotlin header may end at a line end. */
        private fun findBody(line: Int, col: Int, stops: String): Pos {
            var d = 0
            var c = col
            for (l in line until code.size) {
                val s = code[l]
                while (c < s.length) {
                    val ch = s[c]
                    val operator = s.getOrNull(c + 1) == '=' || ch == '=' && (s.getOrNull(c - 1) ?: ' ') in "=!<>"
                    if (d == 0 && ch in stops && !operator) return Pos(l, c)
                    if (ch in "([{") d++
                    if (ch in ")]}" && --d < 0) return Pos(l, -1)
                    c++
                }
                if (!python && !java && d == 0 && !goesOn(l, headerEnds, headerStarts)) return Pos(l, -1)
                c = 0
            }
            return Pos(code.size - 1, -1)
        }

        /**
         * Where the text from [line]/[col] ends: at the bracket matching the one there, or else at the
         * first line end with no bracket open (and, with [goOn], no continuation around it).
         */
        private fun end(line: Int, col: Int, goOn: Boolean = false): Pos {
            val bracket = code[line].getOrNull(col)?.let { it in "([{" } == true
            var d = 0
            var c = col
            for (l in line until code.size) {
                val s = code[l]
                while (c < s.length) {
                    if (s[c] in "([{") d++
                    if (s[c] in ")]}" && --d == 0 && bracket) return Pos(l, c)
                    c++
                }
                if (!bracket && d <= 0 && !(goOn && goesOn(l, exprEnds, exprStarts))) return Pos(l, s.length)
                c = 0
            }
            return Pos(code.size - 1, 0)
        }

        /** Whether line [l] ends with one of [ends] or the next code line starts with one of [starts]. */
        private fun goesOn(l: Int, ends: List<String>, starts: List<String>): Boolean {
            val t = code[l].trimEnd()
            val n = nextCode(l)?.let { code[it].trim() } ?: ""
            return ends.any { t.endsWith(it) } || n.isNotEmpty() && starts.any { n.startsWith(it) }
        }

        /** The last non-blank line after [from] before the next one indented at or below [indent]. */
        private fun indentEnd(from: Int, indent: Int): Int = (from + 1 until code.size).asSequence()
            .filter { code[it].isNotBlank() }.takeWhile { indent(it) > indent }.lastOrNull() ?: from

        private fun indent(l: Int): Int = code[l].length - code[l].trimStart().length

        private fun skip(l: Int, c: Int): Int =
            (c until code[l].length).firstOrNull { !code[l][it].isWhitespace() } ?: code[l].length

        private fun nextCode(l: Int): Int? = (l + 1 until code.size).firstOrNull { code[it].isNotBlank() }
    }
}
