/*
 * Tests DiffEngine on real temporary repositories. Each test commits files through TestRepo,
 * builds the change summary between two revisions with `buildChanges`, and parses it with
 * `parseChanges` into findings and file notes. The tests cover renamed and moved functions,
 * layout-only edits, notes on files that are not parsed, notes for edits outside functions, and
 * reuse of an earlier working-tree summary.
 */
package app.review

import java.nio.file.Path
import kotlin.io.path.writeBytes
import kotlin.test.assertEquals
import kotlin.test.assertNotSame
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DiffEngineTest {
    @TempDir
    lateinit var dir: Path

    private val repo by lazy { TestRepo(dir) }

    /**
     * Opens the repository at the temp folder itself and closes it once `buildChanges` returns;
     * `previous` is passed through so that reuse can be tested.
     */
    private fun changes(base: String = "HEAD~1", head: String = "HEAD", previous: ChangeSummary? = null) =
        RepoProvider().open(dir, "")!!.use { DiffEngine.buildChanges(it, it.revision(base)!!, it.revision(head)!!, previous) }

    /**
     * Always compares HEAD~1 with HEAD.
     */
    private fun analyse() = runBlocking { DiffEngine.parseChanges(changes()) }

    @Test
    fun `a renamed function keeps its body and a function moved to another file is one moved entry`() {
        repo.write("A.kt", "fun computeTotal(items: List<Int>): Int {\n    var sum = 0\n    for (item in items) {\n        sum += item\n    }\n    return sum\n}")
            .write("B.kt", "fun keep() = 0\n\nfun scale(value: Int, factor: Int): Int {\n    val result = value * factor\n    return result + factor\n}").commit()
        // computeTotal becomes computeSum with an identical body, scale leaves B.kt for C.kt
        // unchanged, and other is new in C.kt.
        repo.write("A.kt", "fun computeSum(items: List<Int>): Int {\n    var sum = 0\n    for (item in items) {\n        sum += item\n    }\n    return sum\n}")
            .write("B.kt", "fun keep() = 0").write("C.kt", "fun other() = 1\n\nfun scale(value: Int, factor: Int): Int {\n    val result = value * factor\n    return result + factor\n}").commit()
        val diffs = analyse().findings.associate { it.target.symbol.name to it.status }
        // Keying by name gives one entry per function, so the move of scale is a single "moved"
        // finding rather than a deletion plus an addition.
        assertEquals(mapOf("computeSum" to "renamed", "other" to "added", "scale" to "moved"), diffs)
    }

    @Test
    fun `a function whose layout alone changed is formatting and cosmetic`() {
        repo.write("A.kt", "fun greet(name: String): String {\n    return \"Hi \" + name\n}").commit()
        // Only a blank line and deeper indentation differ from the committed version.
        repo.write("A.kt", "fun greet(name: String): String {\n\n        return \"Hi \" + name\n}").commit()
        val diff = analyse().findings.single()
        assertEquals("formatting", diff.status)
        assertTrue(diff.isCosmetic)
    }

    @Test
    fun `files that are not parsed keep a note saying why`() {
        repo.write("notes.txt", "a").write("same.kt", "val a = 1").commit()
        // same.kt is deleted and moved.kt is added with identical text, so rename detection pairs
        // the two.
        repo.write("notes.txt", "b").delete("same.kt").write("moved.kt", "val a = 1")
        // The NUL byte makes this file binary, so it is never read as text.
        dir.resolve("image.bin").writeBytes(byteArrayOf(1, 0, 2))
        repo.commit()
        // The binary file's note is already set in the summary, before any parsing.
        assertEquals("Binary, or too large to read", changes().sortedChanges.first().note)
        val report = analyse()
        // A rename with unchanged text goes to unchangedRenames, not to the findings or to
        // changedFiles.
        assertEquals(listOf("moved.kt" to "Renamed, content unchanged"), report.unchangedRenames.map { it.path to it.note })
        // The .txt file is readable but not in a parsed language, so its note differs from the
        // binary file's.
        assertEquals(
            listOf("image.bin" to "Binary, or too large to read", "notes.txt" to "Not a language the parser reads"),
            report.changedFiles.map { it.path to it.note },
        )
    }

    @Test
    fun `edits outside any function name the declaration around them`() {
        repo.write("A.kt", "import a.B\n\nclass Box {\n    val size = 1\n\n    fun get(): Int {\n        return size\n    }\n}").commit()
        // Only an import changes, so no function gets a finding and the file gets a top-of-file
        // note instead.
        repo.write("A.kt", "import a.C\n\nclass Box {\n    val size = 1\n\n    fun get(): Int {\n        return size\n    }\n}").commit()
        val report = analyse()
        assertEquals(emptyList(), report.findings)
        assertEquals("Top of the file: imports and declarations", report.changedFiles.single().note)
        // Now the property initializer changes, inside class Box but outside get.
        repo.write("A.kt", "import a.C\n\nclass Box {\n    val size = 3\n\n    fun get(): Int {\n        return size\n    }\n}").commit()
        assertEquals("In property size, outside its functions", analyse().changedFiles.single().note)
    }

    @Test
    fun `the working-tree summary is reused until a file changes`() {
        repo.write("a.txt", "a").write("b.txt", "b").commit()
        // Both tracked files are edited without a commit, so the head is the working tree.
        repo.write("a.txt", "a2").write("b.txt", "b2")
        val first = changes("HEAD", "WORKTREE")
        // Nothing on disk has changed since, so the earlier summary object itself is returned.
        assertSame(first, changes("HEAD", "WORKTREE", first))
        // The longer text changes b.txt's size, so its file stamp differs even if its modification
        // time does not.
        repo.write("b.txt", "b3 longer")
        val second = changes("HEAD", "WORKTREE", first)
        assertNotSame(first, second)
        // The entry for the untouched a.txt is the same object, so only the changed file is read
        // again.
        assertSame(first.diffs[0], second.diffs[0])
        // The head side holds the new text as read from disk.
        assertEquals("b3 longer\n", second.diffs[1].head)
    }
}
