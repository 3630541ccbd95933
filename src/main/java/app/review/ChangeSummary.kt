package app.review

import com.c0x12c.client.response.FileChange

/**
 * Findings per changed file, with the changes sorted by path and the
 * added/removed line totals.
 */
class ChangeSummary(
    val diffs: List<FileDiff2>,
) {
    /**
     * A sorted copy; diffs keep their own order.
     */
    val sortedChanges: List<FileChange> = diffs.map { it.fileChange }.sortedBy { it.path }
    val totalAdded: Int = diffs.sumOf { it.fileChange.added }
    val totalRemoved: Int = diffs.sumOf { it.fileChange.removed }
}
