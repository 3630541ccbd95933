package app.review

import com.c0x12c.client.response.FileChange
import com.c0x12c.git.GitChange
import com.c0x12c.git.GitRevision
import com.c0x12c.git.LineEdit
import com.c0x12c.sourceparser.Language
import com.c0x12c.sourceparser.parse.ParsedSymbol
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Compares two git revisions and turns the result into structured review data.
 *
 * The engine runs in two steps. [buildChanges] diffs two revisions into a
 * [ChangeSummary]; [parseChanges] parses each changed file and matches the edits
 * against the symbols that contain them.
 *
 * The parse step fans out across [DiffDispatchers.context].
 */
object DiffEngine {

    /**
     * Paths that count as tests: files under a `test`, `tests`, `__tests__`,
     * `spec` or `specs` directory, files whose name ends in `Test`, `Tests`,
     * `Spec` or `IT` before the extension, names such as `widget_test.dart` and
     * `app.test.ts`, and files whose name starts with `test_`.
     */
    val testPathPattern = Regex(
        "(^|/)(tests?|__tests__|spec|specs)/" +
            "|(Test|Tests|Spec|IT)\\.[A-Za-z]+$" +
            "|[._-](test|spec)\\.[A-Za-z]+$" +
            "|(^|/)test_[^/]+$",
    )

    /**
     * Diffs [base] against [head] without parsing. A file that cannot be read
     * stays in the list with a note.
     *
     * [previous] is the last summary computed for this range. For the working
     * tree it serves as a cache: a file is read again only when its stamp has
     * changed, and [previous] itself is returned when no entry changed.
     */
    fun buildChanges(
        repo: GitRepo,
        base: GitRevision,
        head: GitRevision,
        previous: ChangeSummary?,
    ): ChangeSummary {
        val diff = repo.diff(base, head)
        if (!head.isWorktree()) {
            // A committed revision never changes, so nothing can be stale.
            return ChangeSummary(diff.map { buildFileChange(repo, base, head, it) })
        }
        // Lookup is by the whole change, so a file whose path or status changed since the last run
        // misses the cache and is read again.
        val cache = previous?.diffs?.associateBy { it.change }.orEmpty()
        val changes = diff.map { change ->
            val stamp = change.headPath?.let(repo::fileStamp)
            val cached = cache[change]
            // A deleted file has no head path and so a null stamp, which equals a cached null
            // stamp; its cached entry is reused as is.
            if (cached != null && cached.fileStamp == stamp) cached
            else buildFileChange(repo, base, head, change).withFileStamp(stamp)
        }
        // Returns the very same instance only when every entry was reused from the cache in the
        // same order, so an untouched working tree yields an identical summary object.
        if (previous != null && changes.size == previous.diffs.size &&
            changes.indices.all { changes[it] === previous.diffs[it] }
        ) return previous
        return ChangeSummary(changes)
    }

    /**
     * Parses the changed files in [summary] and matches their edits with the code.
     * At most 400 files are parsed; the rest are listed with a note.
     */
    suspend fun parseChanges(summary: ChangeSummary): AnalysisReport {
        val diffs = mutableListOf<FileDiff>()
        val fileChanges = mutableListOf<FileChange>()
        val unchanged = mutableListOf<FileChange>()
        val notes = mutableListOf<String>()
        val testLinks = mutableMapOf<String, String>()
        var parseable = 0
        // A test link is recorded before any filtering, so test files with no edits or no known
        // language still get one. Deleted files have no head content and get none.
        val batch = summary.diffs.mapNotNull { file ->
            file.head?.takeIf { testPathPattern.containsMatchIn(file.change.path) }
                ?.let { testLinks[file.change.path] = it }
            when {
                // A file with a side that could not be read has no edits; it is listed below with
                // its note, like a file in no known language.
                file.edits.isEmpty() && !file.unreadable -> {
                    if (file.change.status == "renamed") unchanged += file.fileChange
                    null
                }
                file.language == null -> {
                    fileChanges += file.fileChange
                    null
                }
                else -> {
                    // Every parseable file is counted, including those past the limit, so the
                    // count also gives the overflow.
                    parseable += 1
                    if (parseable > 400) {
                        fileChanges += file.fileChange.copy(
                            note = "Left unparsed: the range is very large",
                        )
                        null
                    } else {
                        file
                    }
                }
            }
        }

        // Parse the files in parallel on the parse dispatcher.
        val analyzed = coroutineScope {
            // awaitAll keeps the batch order. Parsed files are therefore listed after the files
            // that had no language or went over the limit, which were added in the first pass.
            batch.map { file ->
                async(DiffDispatchers.context()) { file to file.sourcePair() }
            }.awaitAll()
        }
        for ((file, sides) in analyzed) {
            // The language is known for every file in the batch, so null here means the parser
            // threw.
            if (sides == null) {
                fileChanges += file.fileChange.copy(note = "Could not be parsed")
                continue
            }
            // The summary entry is null when every edit falls inside a changed symbol or touches
            // only blank lines.
            val (parsed, change) = file.matchEdits(sides)
            diffs += parsed
            if (change != null) fileChanges += change
        }
        if (parseable > 400) {
            // For example, 450 parseable files leave 50 unparsed.
            notes += (parseable - 400)
                .toString() + " files were left unparsed because the range is very large. " +
                "They are listed under \"Outside any function\"."
        }

        return AnalysisReport(
            findings = detectMoves(diffs),
            changedFiles = fileChanges,
            unchangedRenames = unchanged,
            warnings = notes,
            testFiles = testLinks,
        )
    }

    /** Reads and diffs one file. Never parses; see [buildChanges]. */
    fun buildFileChange(
        repo: GitRepo,
        base: GitRevision,
        head: GitRevision,
        change: GitChange,
    ): FileDiff2 {
        val before = change.basePath?.let { repo.readFile(base, it) }
        val after = change.headPath?.let { repo.readFile(head, it) }
        // A path that exists but cannot be read makes the whole file unreadable, and both line
        // counts stay 0.
        val unreadable = (change.basePath != null && before == null) ||
            (change.headPath != null && after == null)
        if (unreadable) {
            return FileDiff2(
                change = change, base = before, head = after, edits = emptyList(),
                fileChange = FileChange(
                    path = change.path,
                    oldPath = change.oldPath,
                    status = change.status,
                    added = 0,
                    removed = 0,
                    note = "Binary, or too large to read",
                ),
                language = null,
            )
        }
        // A missing side diffs as empty text, so an added file counts all its lines as added.
        val edits = GitRepo.lineEdits(before.orEmpty(), after.orEmpty())
        val added = edits.sumOf { it.headLines }
        val removed = edits.sumOf { it.baseLines }
        if (edits.isEmpty()) {
            return FileDiff2(
                change = change, base = before, head = after, edits = edits,
                fileChange = FileChange(
                    path = change.path,
                    oldPath = change.oldPath,
                    status = change.status,
                    added = 0,
                    removed = 0,
                    note = if (change.status == "renamed") "Renamed, content unchanged"
                    else "No line differs",
                ),
                language = null,
            )
        }
        // Detection uses the file name, and the snippet favours the head content.
        val language = Language.forPath(change.path.substringAfterLast('/')) {
            sourceSnippet(after, before)
        }
        return FileDiff2(
            change = change, base = before, head = after, edits = edits,
            fileChange = FileChange(
                path = change.path, oldPath = change.oldPath, status = change.status,
                added = added, removed = removed,
                note = if (language == null) "Not a language the parser reads" else null,
            ),
            language = language,
        )
    }

    /** Builds the two outlines of one changed file, or null when parsing fails. */
    fun FileDiff2.sourcePair(): Pair<SourceOutline?, SourceOutline?>? {
        val language = language ?: return null
        val path = change.path
        // A throw on either side discards both outlines.
        return runCatching {
            val oldSide = base?.let {
                SourceOutline(path, it, OutlineParser.parse(path, language, it), language)
            }
            val newSide = head?.let {
                SourceOutline(path, it, OutlineParser.parse(path, language, it), language)
            }
            oldSide to newSide
        }.getOrNull()
    }

    fun FileDiff2.matchEdits(sides: Pair<SourceOutline?, SourceOutline?>): Pair<List<FileDiff>, FileChange?> {
        val (oldSide, newSide) = sides
        val diffs = oldSide.diffSymbols(newSide)
        for (diff in diffs) {
            // An edit counts in full toward a symbol it only partly overlaps, and an edit spanning
            // two symbols counts toward both.
            diff.added = edits.filter { diff.after?.overlaps(it.headStart, it.headLines) == true }.sumOf { it.headLines }
            diff.removed = edits.filter { diff.before?.overlaps(it.baseStart, it.baseLines) == true }.sumOf { it.baseLines }
        }
        return diffs to summarize(change, edits, sides, diffs)
    }

    /**
     * Summarizes the edits in one file that no changed symbol covers and that are
     * not only blank lines, naming the symbols around them. Null when there are none.
     */
    private fun summarize(
        change: GitChange,
        edits: List<LineEdit>,
        sides: Pair<SourceOutline?, SourceOutline?>,
        diffs: List<FileDiff>,
    ): FileChange? {
        val (oldSide, newSide) = sides
        val unattributed = edits.filter { edit ->
            val inside = diffs.any {
                it.after?.overlaps(edit.headStart, edit.headLines) == true ||
                    it.before?.overlaps(edit.baseStart, edit.baseLines) == true
            }
            if (inside) return@filter false
            // An empty range counts as blank. A pure insertion of blank lines is therefore
            // ignored, because its base range has zero lines.
            if (newSide.isBlankRange(edit.headStart, edit.headLines) &&
                oldSide.isBlankRange(edit.baseStart, edit.baseLines)
            ) return@filter false
            true
        }
        if (unattributed.isEmpty()) return null

        // The new side is tried first. The old side names the symbol only when no data symbol in
        // the new file contains the edit.
        val payloadNames = unattributed
            .mapNotNull { edit ->
                newSide?.dataSymbols?.innermost(edit.headStart)
                    ?: oldSide?.dataSymbols?.innermost(edit.baseStart)
            }
            .map { "${it.kind} ${it.name}" }
            .distinct()
        val note = if (payloadNames.isEmpty()) {
            "Top of the file: imports and declarations"
        } else buildString {
            append("In ")
            append(payloadNames.take(3).joinToString())
            // For example, five names produce the first three followed by "and 2 more".
            if (payloadNames.size > 3) append(" and ${payloadNames.size - 3} more")
            append(", outside its functions")
        }
        return FileChange(
            path = change.path,
            oldPath = change.oldPath,
            status = change.status,
            added = unattributed.sumOf { it.headLines },
            removed = unattributed.sumOf { it.baseLines },
            note = note,
        )
    }

    /** The symbol containing [line] that starts last, or null when none contains it. */
    private fun List<ParsedSymbol>.innermost(line: Int): ParsedSymbol? =
        filter { it.startLine <= line && line <= it.endLine }.maxByOrNull { it.startLine }

    /**
     * Compares the symbols of the old outline (the receiver) with those of [other]:
     *
     *   - same id, code differs         → `"modified"`, or `"formatting"` when the
     *     compared tokens are equal
     *   - id only in the new outline     → `"added"`, or `"renamed"` when a removed
     *     symbol of the same kind has a Jaccard similarity of at least 0.8
     *   - id only in the old outline     → `"removed"`
     */
    private fun SourceOutline?.diffSymbols(other: SourceOutline?): List<FileDiff> {
        // If two symbols share an id, the later one wins.
        val oldSymbols = this?.functions.orEmpty().associateBy { it.symbol.id }
        val newSymbols = other?.functions.orEmpty().associateBy { it.symbol.id }
        val result = mutableListOf<FileDiff>()

        // modified : present in both, same id, code text differs
        for ((newId, newSym) in newSymbols) {
            val oldSym = oldSymbols[newId] ?: continue
            if (oldSym.text != newSym.text) {
                // When the normalized text is equal, only layout differs.
                val plain = oldSym.normalizedText == newSym.normalizedText
                result += FileDiff(oldSym, newSym, if (plain) "formatting" else "modified")
            }
        }

        // added / renamed : removed symbol <-> added symbol
        val removed = oldSymbols.filterKeys { it !in newSymbols }.values.toMutableList()
        val added = newSymbols.filterKeys { it !in oldSymbols }.values
        for (newSym in added) {
            // Matching is greedy in the order of the added symbols. A matched removed symbol is
            // taken out of the pool, so it is never paired twice.
            val best = removed
                .filter { it.symbol.kind == newSym.symbol.kind }
                .maxByOrNull { similarity(it, newSym) }
            val match = best?.takeIf { similarity(it, newSym) >= 0.8 }
            if (match != null) removed.remove(match)
            // a matched symbol is a rename; without one, the symbol is new
            val status = if (match != null) "renamed" else "added"
            result += FileDiff(match, newSym, status)
        }

        // removed : never matched
        for (oldSym in removed) {
            result += FileDiff(oldSym, null, "removed")
        }

        return result
    }

    /**
     * Jaccard similarity of the two symbols' token sets; 0 when either has fewer
     * than six tokens.
     */
    private fun similarity(first: SymbolSpan, second: SymbolSpan): Double {
        val left = WORD_PATTERN.findAll(first.normalizedText).map(MatchResult::value).toList()
        val right = WORD_PATTERN.findAll(second.normalizedText).map(MatchResult::value).toList()
        // Symbols with fewer than six tokens score 0, so they are never reported as renamed or
        // moved.
        if (left.size < 6 ||
            right.size < 6) return 0.0
        // Sets drop repeats. For example, {a,b,c,d} against {a,b,c,e} gives 3 shared tokens out of
        // 5 distinct, a score of 0.6.
        val ma = left.toSet()
        val mb = right.toSet()
        val inter = ma.intersect(mb).size.toDouble()
        val union = ma.union(mb).size.toDouble()
        return inter / union
    }

    /**
     * Replaces a removed symbol and an added one of the same name and kind with a
     * single `moved` entry when their Jaccard similarity is at least 0.6.
     */
    private fun detectMoves(diffs: List<FileDiff>): List<FileDiff> {
        // The diffs of every file are grouped together here, so a move can cross files.
        val added = diffs.filter { it.status == "added" }.groupBy { it.target.symbol.name to it.target.symbol.kind }
        val removed = diffs.filter { it.status == "removed" }.groupBy { it.target.symbol.name to it.target.symbol.kind }
        val paired = mutableSetOf<FileDiff>()
        val moved = mutableListOf<FileDiff>()

        for ((key, adds) in added) {
            val dels = removed[key] ?: continue
            // Only pair when exactly one symbol was added and one removed.
            if (adds.size != 1 || dels.size != 1) continue
            // Entries marked "removed" always carry before and entries marked "added" always carry
            // after, as diffSymbols builds them.
            val from = dels[0].before!!
            val to = adds[0].after!!
            if (similarity(from, to) < 0.6) continue
            // A moved entry keeps the added count of the new side and the removed count of the old
            // side.
            moved += FileDiff(
                dels[0].before,
                adds[0].after,
                "moved",
                adds[0].added,
                dels[0].removed,
            )
            paired += dels[0]
            paired += adds[0]
        }
        // Moved entries are appended after all the unpaired diffs.
        return diffs.filter { it !in paired } + moved
    }
}

/** Whether the 1-based [line, line + count) is blank or missing in this file. */
private fun SourceOutline?.isBlankRange(line: Int, count: Int): Boolean =
    (line until line + count).all { this?.lines?.getOrNull(it - 1)?.isBlank() != false }

/** The first 4000 characters of the file, handed to language detection. */
private fun sourceSnippet(after: String?, before: String?): String =
    (after ?: before.orEmpty()).take(4000)

/** Identifiers and numbers: the tokens that the Jaccard similarity compares. */
private val WORD_PATTERN = Regex("[A-Za-z_][A-Za-z0-9_]*|\\d+")
