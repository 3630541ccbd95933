/*
 * Tests the text that ReviewRenderer builds: paging of the case overview, cutting of long line
 * selections, and trimming of long functions to the lines around their edits.
 */
package app.review

import com.c0x12c.client.response.LineEditResponse
import com.c0x12c.client.response.ReviewDiffResponse
import com.c0x12c.sourceparser.Language
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import org.junit.jupiter.api.Test

class ReviewRendererTest {
    /**
     * Case n gets 100 - n as its seventh argument, which the assertions treat as its weight, so
     * case1 ranks first and case95 last.
     */
    private fun case(n: Int) = ReviewPayload("case$n", "", "body $n", emptyList(), emptyList(), emptyList(), 100 - n, "")

    private fun overview(cases: List<ReviewPayload>, page: Int) =
        ReviewRenderer.buildReviewSummary("a → b", ChangeSummary(emptyList()), null, cases, page).message

    @Test
    fun `the overview clamps the page to the pages there are`() {
        val cases = (1..95).map(::case)
        // 95 cases make pages of 40, 40 and 15. Page 9 is clamped to page 3, which lists the last
        // 15 cases after the 80 heavier ones.
        val last = overview(cases, 9)
        assertContains(last, "… 80 heavier cases are on the pages before this one (page 3 of 3).")
        assertEquals(15, last.lines().count { it.startsWith("- case_id=") })
        // Page 0 is clamped up to page 1, which lists 40 cases and leaves 55; with no cases at
        // all, the heading still appears.
        assertContains(overview(cases, 0), "… and 55 lighter cases not listed here (page 1 of 3). read_change with page=2")
        assertContains(overview(emptyList(), 4), "Review cases (0), heaviest first.")
    }

    @Test
    fun `a selection past 2000 lines is cut and the rest named`() {
        val text = (1..2500).joinToString("\n") { "line $it" }
        val diff = ReviewDiffResponse(text, text, listOf(LineEditResponse(2400, 1, 2400, 1)))
        // The requested range 0 to 9000 is cut to the first 2000 of the 2500 lines.
        val view = ReviewRenderer.buildSelectionView("a.txt", true, "HEAD", "HEAD~1", diff, 0, 9000, null) { "" }!!
        assertEquals("a.txt:1-2000", view.ruleId)
        assertContains(view.message, "… lines 2001-2500 of the selection are not shown (over 2000 lines)")
        assertContains(view.message, "These lines are unchanged between the two revisions.")
    }

    @Test
    fun `a long function shows only the lines near its edits`() {
        fun span(body: String): SymbolSpan {
            val text = "fun long() {\n$body\n}"
            return SourceOutline("A.kt", text, OutlineParser.parse("A.kt", Language.KOTLIN, text), Language.KOTLIN).functions.single()
        }
        val lines = (1..150).map { "    call$it()" }
        val before = span(lines.joinToString("\n"))
        val after = span(lines.toMutableList().also { it[99] = "    changed()" }.joinToString("\n"))
        val detail = ReviewRenderer.buildCaseDetail("r", "a", "b", ReviewPayload("long", "", "", emptyList(), listOf(FileDiff(before, after, "modified")), emptyList(), 2, "")).message
        assertContains(detail, "      … lines 2-97 unchanged (96 lines)\n   98 |     call97()")
        assertContains(detail, "  101 |     changed()\n")
        assertContains(detail, "      … lines 105-152 unchanged (48 lines)")
        assertFalse("call50()" in detail)
    }
}
