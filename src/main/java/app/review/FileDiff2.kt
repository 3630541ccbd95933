package app.review

import com.c0x12c.client.response.FileChange
import com.c0x12c.git.GitChange
import com.c0x12c.git.GitFileStamp
import com.c0x12c.git.LineEdit
import com.c0x12c.sourceparser.Language

/** One changed file with its edits, file change, language and optional stamp. */
class FileDiff2(
    val change: GitChange,
    val base: String?,
    val head: String?,
    val edits: List<LineEdit>,
    val fileChange: FileChange,
    val language: Language?,
    val fileStamp: GitFileStamp? = null,
) {
    /** True when a side that the change has could not be read: binary, or too large. */
    val unreadable: Boolean
        get() = (change.basePath != null && base == null) || (change.headPath != null && head == null)

    /** Source outlines for the old and new file, computed once per file diff. */
    val sourcePair: Pair<SourceOutline?, SourceOutline?>? by lazy { with(DiffEngine) { sourcePair() } }

    /** Matched results for [sourcePair]; empty when the sides or the match are unavailable. */
    val symbols: Pair<List<FileDiff>, FileChange?> by lazy {
        // With no source outlines, this is an empty list and a null file change, and the match is
        // never attempted.
        sourcePair?.let { with(DiffEngine) { matchEdits(it) } } ?: (emptyList<FileDiff>() to null)
    }

    /** Copy of this file diff with the given [fileStamp]. */
    fun withFileStamp(fileStamp: GitFileStamp?): FileDiff2 =
        FileDiff2(
            change = change,
            base = base,
            head = head,
            edits = edits,
            fileChange = fileChange,
            language = language,
            fileStamp = fileStamp,
        )
}
