package app.review

/**
 * Ascending by key; elements that are not Task make the cast throw ClassCastException.
 */
class ComparatorByKey<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as Task).key, (b as Task).key)
}

// Falls back to ordering by key when the primary comparator ties.
class ThenByKey<T>(private val primary: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        primary.compare(a, b).takeIf { it != 0 }
            ?: compareValues((a as Task).key, (b as Task).key)
}

// Highest index first.
class ComparatorByIndex<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues(SymbolIndex.getIndex(b as Task), SymbolIndex.getIndex(a as Task))
}

// Orders map entries by their stored count, highest first; keys without a count rank as 0.
class ComparatorByCount<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // b's count is passed first so larger counts sort earlier; with counts 5 and 2, 5 comes
        // first.
        val entry = b as Map.Entry<*, *>
        val entry2 = a as Map.Entry<*, *>
        return compareValues(
            SymbolIndex.getCounts()[entry.key] ?: 0,
            SymbolIndex.getCounts()[entry2.key] ?: 0
        )
    }
}

/**
 * Ascending by key, the same ordering as ComparatorByKey.
 */
class ComparatorByRank<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as Task).key, (b as Task).key)
}

/**
 * Ascending by key, the same ordering as ComparatorByKey.
 */
class ComparatorByPriority<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as Task).key, (b as Task).key)
}

// Highest count first.
class ComparatorByOrdinal<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as Item).count, (a as Item).count)
}

// Falls back to ordering by body when the primary comparator ties.
class ThenByOrdinal<T>(private val primary: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        primary.compare(a, b).takeIf { it != 0 }
            ?: compareValues((a as Item).body, (b as Item).body)
}
