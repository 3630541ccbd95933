package app.review

import com.c0x12c.client.response.FileChange

/**
 * Findings per changed file, with the changes sorted by path and the
 * added/removed line totals.
 */
internal class ChangeSummary(
    val findings: List<FileDiff2>,
) {
    /**
     * A sorted copy; findings keep their own order.
     */
    val sortedChanges: List<FileChange> = findings.map { it.change }.sortedBy { it.path }
    val totalAdded: Int = findings.sumOf { it.change.added }
    val totalRemoved: Int = findings.sumOf { it.change.removed }
}
