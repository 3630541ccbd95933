/*
 * Builds plain-text review evidence from parsed change data: a paged overview of changed files and
 * review cases, a detailed view of one case with numbered base and head code, and a view of a line
 * selection with the unified diff under it. Each public builder assembles its text with
 * buildString, trims trailing whitespace and wraps it in a ReviewEvidence. Only head-side code
 * contributes CodeLocation entries. buildCaseDetail relies on buildCodeView, which can ask
 * GitRepo.differ for edits and keep only lines near them, while buildSelectionView prints each
 * hunk side through appendLineRange; the object keeps no state between calls.
 */
package app.review

import com.c0x12c.client.response.CodeLocation
import com.c0x12c.client.response.ReviewDiffResponse
import com.c0x12c.client.response.ReviewReason

/** Renders the review overview, single review cases and selected lines as text. */
object ReviewRenderer {

    /** The overview of a review: the changed files and one page of the review cases. */
    fun buildReviewSummary(
        title: String,
        summary: ChangeSummary,
        note: String?,
        cases: List<ReviewPayload>?,
        page: Int
    ): ReviewEvidence {
        val changes = summary.sortedChanges
        val text = buildString {
            append("Review of $title: ${changes.size} files, +${summary.totalAdded} −${summary.totalRemoved} lines.")
                .append('\n')
            if (note != null) append(note).append('\n')
            append('\n')

            append("Changed files (${changes.size}):").append('\n')
            // At most 120 files are listed; the remainder is reported as a count just below, so
            // the overview stays bounded for large changes.
            changes.take(120).forEach { change ->
                val from = change.oldPath?.let { "$it → " }.orEmpty()
                val extra = change.note?.let { ": $it" }.orEmpty()
                append("- ${change.status} $from${change.path} (+${change.added} −${change.removed})$extra").append('\n')
            }
            if (changes.size > 120)
                append("… and ${changes.size - 120} more.").append('\n')
            append('\n')

            // A null list means the analysis is unfinished. An empty list instead prints the
            // heading with a count of 0 and no entries.
            if (cases == null) {
                append(
                    "The review cases are still being analysed. read_change with no case_id lists them once they are ready."
                ).append('\n')
            } else {
                append("Review cases (${cases.size}), heaviest first. Each is one behavior change found by comparing the syntax trees:").append('\n')
                // 40 cases per page
                val count = (cases.size + 40 - 1) / 40
                // Out-of-range pages are clamped, so page 0 becomes 1 and page 9 of 3 becomes 3.
                // With no cases, the range is 1..1 rather than an empty one.
                val current = page.coerceIn(1, maxOf(count, 1))
                // Zero-based index of the page's first case; for example, page 3 starts at 80, so
                // with 81 cases it shows only the last one.
                val first = (current - 1) * 40
                val shown = cases.drop(first).take(40)
                if (first > 0) append("… $first heavier cases are on the pages before this one (page $current of $count).").append('\n')
                for (case in shown) {
                    append("- case_id=${case.title} · ${case.body} · ${case.reasons.joinToString("; ") { reasonLabel(it) }}")
                        .append('\n')
                }
                // Cases after this page: with 81 cases on page 1, that is 81 - 0 - 40 = 41, and
                // the hint points to page 2.
                val below = cases.size - first - shown.size
                if (below > 0) {
                    append(
                        "… and $below lighter cases not listed here (page $current of $count). " +
                            "read_change with page=${current + 1} lists the next ones."
                    ).append('\n')
                }
            }
            append('\n')
            append(
                "To summarize, group the change by purpose, not by file, and read the heaviest " +
                    "cases with read_change before describing what they do."
            ).append('\n')
        }.trimEnd()

        return ReviewEvidence(ruleId = "Review of $title", message = text, locations = emptyList())
    }

    /**
     * One review case: the first functions in it with the numbered code of both sides, the rest
     * only listed, and the files of the case. The head lines shown are returned as code locations.
     */
    fun buildCaseDetail(range: String, baseRev: String, headRev: String, case: ReviewPayload): ReviewEvidence {
        // Collects the head line ranges that are actually printed, so collapsed stretches are not
        // reported as locations.
        val locations = mutableListOf<CodeLocation>()
        val text = buildString {
            append("Review case ${case.title}: ${case.body}").append('\n')
            append("Range: $range. Read from the syntax trees of both revisions; nothing was executed.").append('\n')
            append("Why it is in the queue: ${case.reasons.joinToString("; ") { describeReason(it) }}").append('\n')

            // Only the first four diffs get code; any further ones are just listed with their
            // spans below.
            for (diff in case.diffs.take(4)) {
                append('\n')
                append("## ${diff.target.symbol.qualified} (${diff.status}) · ${diff.target.source.path}").append('\n')
                // Findings are omitted for cosmetic diffs; their code is still shown.
                if (!diff.isCosmetic) {
                    diff.findings.forEach { append("- ${it.message}").append('\n') }
                }
                diff.before?.let { before ->
                    append("Base, ${before.source.path}:${before.symbol.startLine}-${before.symbol.endLine} at $baseRev:").append('\n')
                    // The base side is rendered with the head side as its counterpart; when after
                    // is null, the base span is shown whole.
                    append(buildCodeView(before, diff.after).text).append('\n')
                }
                diff.after?.let { after ->
                    append("Head, ${after.source.path}:${after.symbol.startLine}-${after.symbol.endLine} at $headRev:").append('\n')
                    val view = buildCodeView(after, diff.before)
                    append(view.text).append('\n')
                    // Each printed head range becomes a location tagged with the function's
                    // qualified name.
                    view.ranges.forEach { locations.add(CodeLocation(after.source.path, it.first, it.last, after.symbol.qualified)) }
                }
            }
            if (case.diffs.size > 4) {
                append("\n… and ${case.diffs.size - 4} more functions in this case, not shown here:").append('\n')
                case.diffs.drop(4).forEach { diff ->
                    val span = diff.after ?: diff.before
                    val where = span?.let { " · ${it.source.path}:${it.symbol.startLine}-${it.symbol.endLine}" }.orEmpty()
                    append("- ${diff.target.symbol.qualified} (${diff.status})$where").append('\n')
                }
                append("read_code with a file and those lines reads one at the head.").append('\n')
            }
            for (change in case.files) {
                val extra = change.note?.let { ": $it" }.orEmpty()
                append("- ${change.path} (${change.status}, +${change.added} −${change.removed})$extra").append('\n')
            }
        }.trimEnd()
        // The case body doubles as the rule id, unlike the overview, which uses the title.
        return ReviewEvidence(ruleId = case.body, message = text, locations = locations)
    }

    /**
     * The numbered code of a span. A long span with a counterpart shows only the lines near its
     * edits (and the first line) and collapses the rest to a line count; otherwise the span is
     * shown whole. Also returns the absolute line ranges that are shown.
     */
    private fun buildCodeView(span: SymbolSpan, other: SymbolSpan?): RenderedSection {
        val lines = span.text.lines()
        val start = span.symbol.startLine
        // Spans up to 120 lines, or spans with no counterpart to diff against, are printed whole
        // as one range; for example, start 50 with 10 lines gives 50..59.
        if (lines.size <= 120 || other == null) {
            val text = lines.indices.joinToString("\n") { numbered(start, lines, it) }
            return RenderedSection(text, listOf(start..(start + lines.lastIndex)))
        }
        // The counterpart is passed as the old text, so headStart and headLines always index this
        // span's lines, even when the span is the base side.
        val edits = GitRepo.differ.diff(other.text, span.text)
        // Index 0 is always kept, so the first line is printed. The sorted set merges overlapping
        // context windows and yields indices in ascending order.
        val shown = sortedSetOf(0)
        for (edit in edits) {
            // Converts the 1-based start to a 0-based index; an edit with no lines on this side is
            // anchored at that single index. For example, headStart 40 and headLines 3 give
            // 39..41, widened to 36..44.
            val hunkFirst = edit.headStart - 1
            val hunkLast = if (edit.headLines == 0) hunkFirst else hunkFirst + edit.headLines - 1
            for (index in (hunkFirst - 3)..(hunkLast + 3)) {
                // Context that would run past either end of the span is dropped.
                if (index in lines.indices) shown.add(index)
            }
        }
        val ranges = mutableListOf<IntRange>()
        val text = buildString {
            // The cursor is the last printed index, starting at -1 so that a gap before index 0
            // cannot occur.
            var cursor = -1
            for (index in shown) {
                // A skipped stretch becomes one marker; for example, cursor 0 and index 36 report
                // lines start+1 to start+35 (35 lines).
                if (index > cursor + 1) {
                    append("      … lines ${start + cursor + 1}-${start + index - 1} unchanged (${index - cursor - 1} lines)").append('\n')
                }
                append(numbered(start, lines, index)).append('\n')
                // A consecutive index extends the last range, and any jump starts a new
                // single-line range, so ranges match the printed blocks.
                if (index == cursor + 1 && ranges.isNotEmpty()) ranges[ranges.lastIndex] = ranges.last().first..(start + index)
                else ranges.add((start + index)..(start + index))
                cursor = index
            }
            // Reports the unchanged lines after the last printed index.
            if (cursor < lines.lastIndex) {
                append("      … lines ${start + cursor + 1}-${start + lines.lastIndex} unchanged (${lines.lastIndex - cursor} lines)").append('\n')
            }
        }.trimEnd()
        return RenderedSection(text, ranges)
    }

    /**
     * The lines the user selected on one revision of a file, with the edits under them as a
     * unified diff and the review cases whose functions overlap them. Null if that revision
     * has no content.
     */
    fun buildSelectionView(
        filePath: String,
        isHead: Boolean,
        label: String,
        baseLabel: String,
        diff: ReviewDiffResponse,
        startLine: Int,
        endLine: Int,
        cases: List<ReviewPayload>?,
        describeCase: (ReviewPayload) -> String
    ): ReviewEvidence? {
        // Returns null when the chosen side has no content, for example a file that exists on only
        // one side.
        val lines = (if (isHead) diff.head else diff.base)?.lines() ?: return null
        // The selection is clamped to the file: a start of 0 becomes 1, an end past the file
        // becomes its size, and an end before the start becomes the start.
        val first = startLine.coerceIn(1, lines.size)
        val last = endLine.coerceIn(first, lines.size)
        // At most 2000 lines are printed; first 10 and last 3000 give shownLast 2009 and a
        // truncation note.
        val truncated = last > first + 2000 - 1
        val shownLast = minOf(last, first + 2000 - 1)
        // An edit with zero lines on the chosen side counts as one line at its start, so pure
        // insertions or deletions still match a selection covering that spot.
        val relevant = diff.edits.filter {
            if (isHead) it.headStart <= shownLast && it.headStart + maxOf(it.headLines, 1) - 1 >= first
            else it.baseStart <= shownLast && it.baseStart + maxOf(it.baseLines, 1) - 1 >= first
        }
        // Both sides are loaded because each hunk prints its base and head lines, whichever side
        // was selected.
        val baseLines = diff.base?.lines() ?: emptyList()
        val headLines = diff.head?.lines() ?: emptyList()
        // Functions overlapping the selection on the chosen side are matched to cases by
        // reviewFile equal to title. Functions without line numbers are skipped, and distinct
        // keeps a case once when several of its functions overlap.
        val touched = diff.functions.filter {
            val (from, to) = if (isHead) it.headStartLine to it.headEndLine else it.baseStartLine to it.baseEndLine
            from != null && to != null && from <= shownLast && to >= first
        }.mapNotNull { function -> cases?.firstOrNull { it.title == function.reviewFile } }.distinct()
        val text = buildString {
            append("The user selected $filePath lines $first-$shownLast at the ${if (isHead) "head" else "base"} ($label):")
                .append('\n')
            // Line numbers are 1-based, hence the index line - 1.
            for (line in first..shownLast) append(line.toString().padStart(5) + " | " + lines[line - 1]).append('\n')
            if (truncated) append("      … lines ${shownLast + 1}-$last of the selection are not shown (over 2000 lines); ask for them as a selection of their own.").append('\n')
            if (relevant.isNotEmpty()) {
                append('\n')
                append("What changed there (base $baseLabel → head), as a unified diff:").append('\n')
                for (edit in relevant) {
                    append("@@ -${edit.baseStart},${edit.baseLines} +${edit.headStart},${edit.headLines} @@").append('\n')
                    appendLineRange(this, "-", "base", edit.baseStart, edit.baseLines, baseLines)
                    appendLineRange(this, "+", "head", edit.headStart, edit.headLines, headLines)
                }
            } else {
                append("These lines are unchanged between the two revisions.").append('\n')
            }
            // The text for each touched case comes from the caller's describeCase.
            touched.forEach { case ->
                append('\n').append(describeCase(case))
            }
        }.trimEnd()
        // Only a head selection yields a location, matching buildCaseDetail, which reports head
        // lines only.
        return ReviewEvidence(
            ruleId = "$filePath:$first-$shownLast",
            message = text,
            locations = if (isHead) listOf(CodeLocation(filePath, first, shownLast)) else emptyList()
        )
    }

    /** One side of an excerpt hunk, skipping the middle of a range that would not fit. */
    private fun appendLineRange(
        builder: StringBuilder,
        prefix: String,
        side: String,
        start: Int,
        count: Int,
        lines: List<String>
    ) {
        val ranges = if (count <= 2000) listOf(start until start + count)
        else listOf(start until start + 1000, start + count - 1000 until start + count)
        ranges.forEachIndexed { index, range ->
            if (index > 0) builder.append(prefix).append("      … $side lines ${ranges[0].last + 1}-${range.first - 1} not shown (${range.first - 1 - ranges[0].last} lines)").append('\n')
            // Lines outside the list print as empty rather than throwing.
            for (line in range) builder.append(prefix).append(lines.getOrElse(line - 1) { "" }).append('\n')
        }
    }

    /** Rendered code and the absolute line ranges it shows. */
    private class RenderedSection(val text: String, val ranges: List<IntRange>)

    /**
     * Prints the absolute line number, right-aligned to five columns, with a zero-based index into
     * the span.
     */
    private fun numbered(start: Int, lines: List<String>, index: Int): String =
        (start + index).toString().padStart(5) + " | " + lines[index]

    private fun reasonLabel(reason: ReviewReason): String = reason.label

    /**
     * The detail is appended in parentheses only when it is not blank.
     */
    private fun describeReason(reason: ReviewReason): String =
        reason.label + if (reason.detail.isBlank()) "" else " (${reason.detail})"
}
