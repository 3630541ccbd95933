package app.review

import com.c0x12c.client.response.FileChange
import com.c0x12c.client.response.ReviewReason

/**
 * The mapped output of a review: its texts, reasons, per-symbol diffs and changed files.
 */
class ReviewPayload(
    val title: String,
    val summary: String,
    val body: String,
    val reasons: List<ReviewReason>,
    val diffs: List<FileDiff>,
    val files: List<FileChange>,
    val count: Int,
    private val footer: String,
)
