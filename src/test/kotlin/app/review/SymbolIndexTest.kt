/*
 * Parses a three-function Kotlin file, marks its functions modified and checks how
 * SymbolIndex.reviewFiles groups them with a non-code file: caller a absorbs its changed callee b,
 * c stands alone with the test naming it, and the non-code file gets its own case first.
 */
package app.review

import com.c0x12c.client.response.FileChange
import com.c0x12c.client.response.ReviewReason
import com.c0x12c.sourceparser.Language
import kotlin.test.assertContains
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class SymbolIndexTest {
    private val text = "fun a() {\n    b()\n}\n\nfun b() {\n}\n\nfun c() {\n}"
    /**
     * Keyed by name, so a, b and c must each be declared once.
     */
    private val spans = SourceOutline("A.kt", text, OutlineParser.parse("A.kt", Language.KOTLIN, text), Language.KOTLIN)
        .functions.associateBy { it.symbol.name }

    private fun changed(name: String, added: Int) = FileDiff(spans.getValue(name), spans.getValue(name), "modified", added)

    @Test
    fun `a function and its changed caller share a case, the rest stand alone, heaviest first`() {
        val outside = FileChange("notes.txt", null, "modified", 7, 0, null)
        val report = AnalysisReport(
            listOf(changed("c", 5), changed("b", 2), changed("a", 3)), listOf(outside), emptyList(), emptyList(),
            mapOf("test/CTest.kt" to "fun checksC() { c() }"),
        )
        val callers = mapOf("A.kt#b" to listOf("A.kt#a"))
        // Callers are found by the changed symbol's path#name id; changed() always sets that side,
        // so the !! holds.
        val cases = SymbolIndex.reviewFiles(report) { callers[it.after!!.symbol.id] }
        assertEquals(listOf("Outside any function", "a", "c"), cases.map { it.title })
        assertEquals(listOf(outside), cases[0].files)
        assertEquals("modified a, modified b", cases[1].body)
        assertContains(cases[1].reasons, ReviewReason("Callers", "a"))
        assertContains(cases[2].reasons, ReviewReason("Named in tests", "test/CTest.kt"))
        assertEquals(1, SymbolIndex.getCounts()["A.kt#b#function"])
    }
}
