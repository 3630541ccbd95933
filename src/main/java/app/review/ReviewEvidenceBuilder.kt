package app.review

/**
 * Builds the evidence view for a line range of [filePath] between [base] and [head]. When the
 * direct diff lookup fails, the diff is looked up again through the changed file whose base path
 * matches [filePath].
 */
internal suspend fun ReviewService2.buildEvidence(
    side: String,
    filePath: String,
    startLine: Int,
    endLine: Int,
    base: String,
    head: String,
): ReviewEvidence? {
    // If the compare range cannot be resolved, no view is built; the failure becomes null rather
    // than an exception.
    val range = runCatching { resolveRange(base, head) }.getOrNull() ?: return null
    // Findings are optional. A failure or a timeout after 30 seconds leaves them null, and the
    // view is built without them. Awaited before the diff, whose functions name their cases
    // only once the review is done.
    val review = runCatching { awaitReview(range, 30000L) }.getOrNull()
    val diff =
        runCatching { getReviewDiff(base, head, filePath, null) }.getOrNull()
            ?: runCatching {
                // This fallback covers a file whose path changed: it finds the change by its base
                // path, then fetches the diff by the new path.
                getAnalysis(range, false).diffs
                    .firstOrNull { it.change.basePath == filePath }
                    ?.let { getReviewDiff(base, head, it.change.path, filePath) }
            }.getOrNull()
                ?: return null
    val baseLabel = range.base.label
    val headDisplay = if (range.head.isWorktree()) "the working tree" else range.head.label
    // Any side value other than "base" is treated as the head.
    val context = if (side == "base") baseLabel else headDisplay
    val compareSummary = "base $baseLabel → head ${range.head.label}"
    return ReviewRenderer.buildSelectionView(
        filePath, side != "base", context, baseLabel, diff, startLine, endLine, review?.reviewFiles,
    ) { file -> ReviewRenderer.buildCaseDetail(compareSummary, range.base.label, range.head.label, file).message }
}
