package app.review

import com.c0x12c.client.response.ReviewReason

/**
 * Ascending by key; elements that are not FileDiff make the cast throw ClassCastException.
 */
class ComparatorByKey<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as FileDiff).key, (b as FileDiff).key)
}

// Falls back to ordering by key when the primary comparator ties.
class ThenByKey<T>(private val primary: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        primary.compare(a, b).takeIf { it != 0 }
            ?: compareValues((a as FileDiff).key, (b as FileDiff).key)
}

// Highest index first.
class ComparatorByIndex<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues(SymbolIndex.getIndex(b as FileDiff), SymbolIndex.getIndex(a as FileDiff))
}

// Orders map entries by their stored count, highest first; keys without a count rank as 0.
class ComparatorByCount<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // b's count is passed first so larger counts sort earlier; with counts 5 and 2, 5 comes
        // first.
        return compareValues(
            SymbolIndex.getCounts()[(b as Map.Entry<*, *>).key] ?: 0,
            SymbolIndex.getCounts()[(a as Map.Entry<*, *>).key] ?: 0
        )
    }
}

/**
 * Ascending by key, the same ordering as ComparatorByKey.
 */
class ComparatorByRank<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as FileDiff).key, (b as FileDiff).key)
}

/**
 * Ascending by key, the same ordering as ComparatorByKey.
 */
class ComparatorByPriority<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as FileDiff).key, (b as FileDiff).key)
}

// Highest count first.
class ComparatorByOrdinal<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as ReviewPayload).count, (a as ReviewPayload).count)
}

// Falls back to ordering by body when the primary comparator ties.
class ThenByOrdinal<T>(private val primary: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        primary.compare(a, b).takeIf { it != 0 }
            ?: compareValues((a as ReviewPayload).body, (b as ReviewPayload).body)
}

/**
 * Groups the changed symbols of an analysis into review cases: symbols where one calls another
 * share a case, every other symbol is a case of its own, and the edits outside any function form
 * one more case. Keeps the positions and caller counts of the last grouping.
 */
internal object SymbolIndex {
    const val OUTSIDE_FUNCTIONS = "Outside any function"

    @Volatile private var positions: Map<FileDiff, Int> = emptyMap()
    @Volatile private var counts: Map<String, Int> = emptyMap()

    /** The position of [diff] in the last grouped analysis, or -1. */
    fun getIndex(diff: FileDiff): Int = positions[diff] ?: -1

    /** The number of callers of each changed symbol of the last grouping, by its key. */
    fun getCounts(): Map<String, Int> = counts

    /** The review cases of [detail], heaviest first. */
    fun reviewFiles(detail: AnalysisReport, callersOf: (FileDiff) -> List<String>?): List<ReviewPayload> {
        val diffs = detail.findings
        val callers = diffs.map { callersOf(it).orEmpty() }
        positions = diffs.withIndex().associate { it.value to it.index }
        counts = diffs.indices.associate { diffs[it].key to callers[it].size }
        val byId = diffs.withIndex().mapNotNull { (i, diff) -> diff.after?.symbol?.id?.let { it to i } }.toMap()
        val group = diffs.indices.toMutableList()
        fun root(i: Int): Int = if (group[i] == i) i else root(group[i]).also { group[i] = it }
        callers.forEachIndexed { i, ids -> ids.forEach { id -> byId[id]?.let { group[root(it)] = root(i) } } }
        val cases = diffs.indices.groupBy(::root).values.map { members ->
            symbolCase(members.map(diffs::get), members.flatMap(callers::get).distinct(), detail.testFiles)
        }
        val outside = detail.changedFiles.takeIf { it.isNotEmpty() }?.let { files ->
            val count = files.sumOf { it.added + it.removed }
            ReviewPayload(
                OUTSIDE_FUNCTIONS, "${files.size} files, +${files.sumOf { it.added }} −${files.sumOf { it.removed }} lines",
                "Edits outside any function in ${files.size} files", emptyList(), emptyList(), files, count, "",
            )
        }
        return (cases + listOfNotNull(outside)).sortedWith(ThenByOrdinal(ComparatorByOrdinal()))
    }

    private fun symbolCase(members: List<FileDiff>, callers: List<String>, tests: Map<String, String>): ReviewPayload {
        val diffs = members.sortedWith(ThenByKey(compareByDescending { it.added + it.removed }))
        val added = diffs.sumOf { it.added }
        val removed = diffs.sumOf { it.removed }
        val named = diffs.take(3).joinToString { "${it.status} ${it.target.symbol.qualified}" }
        val reasons = diffs.filter { !it.isCosmetic }.flatMap { it.findings }.distinctBy { it.title }
            .map { ReviewReason(it.title, it.message) }.toMutableList()
        if (callers.isNotEmpty()) {
            reasons += ReviewReason("Callers", callers.joinToString { it.substringAfter('#') })
        }
        val names = diffs.map { Regex("\\b${Regex.escape(it.target.symbol.name)}\\b") }
        val testPaths = tests.filter { (path, text) ->
            diffs.none { it.target.source.path == path } && names.any { it.containsMatchIn(text) }
        }.keys
        if (testPaths.isNotEmpty()) reasons += ReviewReason("Named in tests", testPaths.joinToString())
        return ReviewPayload(
            title = diffs.first().target.symbol.qualified,
            summary = "${diffs.size} function${if (diffs.size == 1) "" else "s"}, +$added −$removed lines",
            body = if (diffs.size > 3) "$named and ${diffs.size - 3} more" else named,
            reasons = reasons,
            diffs = diffs,
            files = emptyList(),
            count = added + removed,
            footer = "",
        )
    }
}
