package app.review

import com.c0x12c.client.response.FileChange

/**
 * Per-file analysis results: [findings], [changedFiles], [unchangedRenames],
 * plus [warnings] and [testFiles].
 */
class AnalysisReport(
    val findings: List<FileDiff>,
    val changedFiles: List<FileChange>,
    val unchangedRenames: List<FileChange>,
    val warnings: List<String>,
    val testFiles: Map<String, String>,
)
