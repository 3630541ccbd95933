package app.review

import com.c0x12c.client.response.FileChange

/**
 * Per-file analysis results: [findings], [changedFiles], [deletedFiles],
 * plus [warnings] and [metadata].
 */
class AnalysisReport(
    val findings: List<FileDiff>,
    val changedFiles: List<FileChange>,
    val deletedFiles: List<FileChange>,
    val warnings: List<String>,
    val metadata: Map<String, String>,
)
