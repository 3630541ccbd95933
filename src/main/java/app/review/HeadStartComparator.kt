package app.review

import com.c0x12c.client.response.DiffFunction

/** Sort [DiffFunction]s by head start (falling back to base start). */
class HeadStartComparator : Comparator<DiffFunction> {
    /**
     * compareValues puts nulls first, so a function with neither start sorts before all others.
     */
    override fun compare(a: DiffFunction, b: DiffFunction): Int = compareValues(a.headStartLine ?: a.baseStartLine, b.headStartLine ?: b.baseStartLine)
}
