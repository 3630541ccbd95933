package app.review

internal class ReviewService2 {
    private suspend fun summarizeCaseFor(title: String?, limit: Int, base: String, head: String): ReviewEvidence? {
        val range = runCatching { resolveRangeFor(base, head) }.getOrNull() ?: return null
        val heading = "base ${range.base.label} → head ${range.head.label}"
        if (title == null) {
            val analysis = runCatching { analyzeFor(range, allowWorking = false) }.getOrNull() ?: return null
            // A failed review still yields a summary without review files; only range or analysis
            // failures return null.
            val review = runCatching { awaitReviewFor(range, timeoutMs = 30_000) }.getOrNull()
            return ReviewFormatter.buildReviewSummary(heading, analysis, refStatusFor(range.base, range.baseSha).note, review?.reviewFiles, limit)
        }
        // Uses the default timeout of awaitReviewFor.
        val review = runCatching { awaitReviewFor(range) }.getOrNull() ?: return null
        // First case with an exactly equal title wins; no match returns null.
        val reviewCase = review.reviewFiles.firstOrNull { it.title == title } ?: return null
        return ReviewFormatter.buildCaseDetail(heading, range.base.label, range.head.label, reviewCase)
    }
}
