/*
 * Tests FunctionDiff on single functions. Each snippet is parsed into one function span, turned
 * into a FlowGraph, and two graphs are diffed into findings, steps and exits. The cases check
 * gained and lost exits, steps moved into or out of a check, edited and new conditions, added and
 * dropped calls, and which blocks lie on the path to an exit.
 */
package app.review

import com.c0x12c.client.response.ExitPath
import com.c0x12c.sourceparser.Language
import kotlin.test.assertContains
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class FunctionDiffTest {
    private fun graph(code: String, language: Language = Language.KOTLIN): FlowGraph {
        val text = code.trimIndent()
        val path = if (language == Language.KOTLIN) "A.kt" else "a.py"
        // `single()` requires each snippet to hold exactly one function; the path's extension
        // matches the language passed in.
        return SourceOutline(path, text, OutlineParser.parse(path, language, text), language).functions.single().toFlowGraph()
    }

    private fun diff(base: String, head: String) = FunctionDiff.diffFunctions(graph(base), graph(head))

    private fun titles(base: String, head: String) = diff(base, head).findings.map { it.title }

    private val plain = """
        fun f(x: Int): Int {
            val y = x * 2
            return y
        }
    """
    private val early = """
        fun f(x: Int): Int {
            if (x < 0) return -1
            val y = x * 2
            return y
        }
    """

    @Test
    fun `a new early return is a new exit, and a dropped one a removed exit`() {
        // The early return exists only in the head, so swapping the two snippets turns the finding
        // into a removed exit.
        assertContains(titles(plain, early), "New exit: if (x < 0) return -1 → return -1")
        assertContains(titles(early, plain), "Removed exit: if (x < 0) return -1 → return -1")
    }

    @Test
    fun `a step that gains or loses an enclosing check is rewrapped`() {
        val unguarded = "fun f(x: Int): Int {\n    return x\n}"
        val guarded = "fun f(x: Int): Int {\n    if (x > 0) {\n        return x\n    }\n    return 0\n}"
        // The same return gains an enclosing if in one direction and loses it in the other.
        assertContains(titles(unguarded, guarded), "return x is now inside if (x > 0)")
        assertContains(titles(guarded, unguarded), "return x is no longer inside if (x > 0)")
    }

    @Test
    fun `an edited check is a changed condition and an added one a new condition`() {
        val base = "fun f(x: Int) {\n    if (x > 10) {\n        println(x)\n    }\n}"
        val head = "fun f(x: Int) {\n    if (x >= 10) {\n        println(x)\n    }\n    if (x == 3) {\n        println(3)\n    }\n}"
        // Exactly two findings appear, the edited comparison first and then the added if; the
        // println calls inside the ifs produce no findings of their own.
        assertEquals(listOf("Condition changed: if (x >= 10)", "New condition: if (x == 3)"), titles(base, head))
    }

    @Test
    fun `calls that a block adds or drops are findings and change what runs before an exit`() {
        val base = "fun f(ok: Boolean) {\n    if (ok) {\n        list.add(1)\n    }\n}"
        // list.add is replaced by list.remove, and a call on `this` is reported without the this.
        // prefix.
        val head = "fun f(ok: Boolean) {\n    if (ok) {\n        list.remove(1)\n        this.save()\n    }\n}"
        val found = titles(base, head)
        // The function has no return, so the exit these findings refer to is the end of the
        // function.
        assertContains(found, "list.remove() now runs before end of the function")
        assertContains(found, "list.add() no longer runs before end of the function")
        assertContains(found, "Now calls save()")
        assertContains(found, "No longer calls list.add()")
    }

    @Test
    fun `the other arms of a decision are not on the path to an exit`() {
        val match = "fun f(x: Int): Int {\n    when (x) {\n        1 -> {\n            return 1\n        }\n        else -> return 2\n    }\n}"
        // Diffing a function against itself still yields its steps and exits.
        val report = diff(match, match)
        val whenStep = report.steps.single { it.head!!.title.startsWith("Match") }.id
        assertEquals(ExitPath(6, listOf(whenStep), emptyList()), report.exits.single { it.label.startsWith("else") }.head)

        val nested = graph("def f(x):\n    if x > 0:\n        if x > 5:\n            return 1\n        else:\n            return 2\n    return 3", Language.PYTHON)
        val second = nested.nodes.single { it.block.title == "return 2" }
        // The return 2 node is enclosed by the outer if and by the else, but not by the inner
        // check x > 5.
        assertEquals(listOf("if x > 0", "else"), nested.nonEntryBlocks().filter { it in second.enclosingNodes }.map { it.block.title })
        assertEquals(ExitPath(6, listOf(-1, -1), emptyList()), nested.exitPathFrom(second))
    }
}
