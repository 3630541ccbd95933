/*
 * End-to-end tests of ReviewService2 over temporary repositories. Most tests build greeterRepo,
 * two commits that edit Greeter.kt and notes.txt, then call one service method through
 * TestRepo.service and check its response. They cover file lists and line counts, grouping into
 * review cases, case details and findings, per-file diffs, rendered text, error statuses for bad
 * ranges, the default working-tree range, comparison from a merge base, and a folder that holds
 * several repositories.
 */
package app.review

import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class ReviewServiceTest {
    @TempDir
    lateinit var dir: Path

    private fun greeterRepo() = TestRepo(dir).apply {
        write("src/Greeter.kt", BASE)
        write("notes.txt", "x")
        commit()
        write("src/Greeter.kt", HEAD)
        write("notes.txt", "x\ny")
        commit()
    }

    @Test
    fun `loadReview lists each changed file with its status and line counts`() {
        val response = greeterRepo().service { loadReview("HEAD~1", "HEAD") }
        assertEquals(
            listOf("notes.txt modified +1 -0", "src/Greeter.kt modified +7 -3"),
            response.fileChanges.map { "${it.path} ${it.status} +${it.added} -${it.removed}" },
        )
        // The totals sum over both files: 1 + 7 lines added and 0 + 3 removed.
        assertEquals(8 to 3, response.totalAdded to response.totalRemoved)
    }

    @Test
    fun `submitReview groups a function with its changed caller and lists the cases heaviest first`() {
        val response = greeterRepo().service { submitReview("HEAD~1", "HEAD") }
        assertTrue(response.reviewReady)
        // notes.txt holds no function, so its edit falls in the case for changes outside
        // functions.
        assertEquals(listOf("Greeter.greet", "Outside any function", "Greeter.check"), response.reviewFiles.map { it.title })
        // greet and format form one case of two changed symbols.
        assertEquals(2, response.reviewFiles[0].symbolChangeCount)
        assertEquals(listOf("Outside any function"), response.fileChanges.first { it.path == "notes.txt" }.reviewFiles)
    }

    @Test
    fun `closeReview shows a review only once one is done`() {
        greeterRepo().service {
            // No submitReview has run on this service yet, so closeReview reports not ready.
            assertFalse(closeReview("HEAD~1", "HEAD").reviewReady)
            submitReview("HEAD~1", "HEAD")
            // After a submit on the same service, the same range shows all three cases.
            assertEquals(3, closeReview("HEAD~1", "HEAD").reviewFiles.size)
        }
    }

    @Test
    fun `getReviewCase gives the findings, ids and callers of each changed function`() {
        val case = greeterRepo().service { getReviewCase("HEAD~1", "HEAD", "Greeter.greet") }!!
        val (greet, format) = case.symbolChanges
        // An id is the file's path from the repository top, then '#', then the owner-qualified
        // name.
        assertEquals("src/Greeter.kt#Greeter.format", format.id)
        assertEquals(1 to 0, format.outgoingCallCount to greet.outgoingCallCount)
        val titles = greet.findings.map { it.title }
        // isEmpty becoming isBlank is a changed condition; the new length check throws, which
        // gives both a new call and a new exit.
        assertContains(titles, "Condition changed: if (name.isBlank())")
        assertContains(titles, "Now calls IllegalArgumentException()")
        assertContains(titles, "New exit: if (name.length > 40) throw IllegalArgumentException(\"too long\") → throw IllegalArgumentException(\"too long\")")
    }

    @Test
    fun `getReviewDiff gives both texts, the edits and the changed functions with their cases`() {
        val diff = greeterRepo().service {
            submitReview("HEAD~1", "HEAD")
            // This runs after submitReview so that each function can name its case.
            getReviewDiff("HEAD~1", "HEAD", "src/Greeter.kt", null)
        }
        assertEquals(HEAD.trimIndent() + "\n", diff.head)
        assertEquals(1, diff.edits.first().headStart)
        assertEquals(listOf("Greeter.greet", "Greeter.format", "Greeter.check"), diff.functions.map { it.name })
        // format has its own entry but belongs to greet's case.
        assertEquals(listOf("Greeter.greet", "Greeter.greet", "Greeter.check"), diff.functions.map { it.reviewFile })
        assertContains(diff.notes.map { it.line to it.title }, 19 to "if (a > 0) return 1 now runs after if (b > 0) return 2")
    }

    @Test
    fun `queryReviewItems prints the overview, and one case with its code`() {
        greeterRepo().service {
            // A null case id prints the overview of page 1.
            val overview = queryReviewItems("HEAD~1", "HEAD", null, 1).message
            assertContains(overview, "Review cases (3), heaviest first.")
            assertContains(overview, "- modified src/Greeter.kt (+7 −3)")
            assertContains(overview, "- case_id=Greeter.check · modified Greeter.check · ")
            // Naming a case prints that case, with the head code numbered by its line numbers in
            // the file.
            val case = queryReviewItems("HEAD~1", "HEAD", "Greeter.check", 1)
            assertEquals("modified Greeter.check", case.ruleId)
            assertContains(case.message, "Head, src/Greeter.kt:17-21 at HEAD:\n   17 |     fun check(a: Int, b: Int): Int {")
        }
    }

    @Test
    fun `queryReviewItemsPage prints the selected lines, the diff under them and the cases they touch`() {
        val page = greeterRepo().service { queryReviewItemsPage("HEAD~1", "HEAD", "head", "src/Greeter.kt", 18, 19) }
        assertEquals("src/Greeter.kt:18-19", page.ruleId)
        assertContains(page.message, "   19 |         if (a > 0) return 1\n")
        assertContains(page.message, "@@ -15,0 +19,1 @@\n+        if (a > 0) return 1")
        assertContains(page.message, "Review case Greeter.check: modified Greeter.check")
    }

    @Test
    fun `resolveRange reports a missing folder, a folder outside Git, a single commit and unknown revisions`() {
        // Each call builds a fresh service on the given folder and returns the exception's status
        // and message.
        fun failure(folder: Path, base: String?, head: String?) = assertThrows<HttpStatusException> {
            runBlocking { ReviewService2(FolderSource(folder), RepoProvider(), { null }, CacheLimits()).loadReview(base, head) }
        }.let { it.status to it.message }
        // A folder that does not exist is reported as no folder being open.
        assertEquals(409 to "Open a folder first", failure(dir.resolve("missing"), null, null))
        val plain = dir.resolve("plain").createDirectories()
        // A plain directory outside Git is also a 409; its message is not checked.
        assertEquals(409, failure(plain, null, null).first)
        val one = TestRepo(dir.resolve("one")).apply { write("a.txt", "a").commit() }
        // Empty names count as not given, so the default range applies, and a single clean commit
        // has none.
        assertEquals(409 to "This repository has a single commit and no uncommitted changes: nothing to compare yet", failure(one.root, "", ""))
        assertEquals(400 to "The base is not a commit in this repository: nope", failure(one.root, "nope", "HEAD"))
        // WORKTREE resolves as a revision, but is refused as a base.
        assertEquals(400 to "The base is not a commit in this repository: WORKTREE", failure(one.root, "WORKTREE", "HEAD"))
        assertEquals(400 to "The head is not a revision in this repository: nope", failure(one.root, "HEAD", "nope"))
    }

    @Test
    fun `the default range is the working tree against HEAD, with untracked files and without ignored ones`() {
        // On top of the two commits, .gitignore and new.txt are untracked, debug.log is ignored
        // and notes.txt is edited.
        val repo = greeterRepo().write(".gitignore", "*.log").write("new.txt", "n").write("debug.log", "d").write("notes.txt", "z")
        val response = repo.service { loadReview(null, null) }
        assertEquals("working tree", response.head.label)
        // `drop(1)` skips .gitignore, which comes first; debug.log is missing because it is
        // ignored.
        assertEquals(listOf("new.txt added", "notes.txt modified"), response.fileChanges.map { "${it.path} ${it.status}" }.drop(1))
        assertEquals(".gitignore", response.fileChanges.first().path)
    }

    @Test
    fun `a head that branched off an older base is compared from the merge base, with a warning`() {
        // topic branches from the second commit and gains topic.txt, after which main gains
        // main.txt.
        val repo = greeterRepo().branch("topic").write("topic.txt", "t").apply { commit() }
        repo.checkout("main").write("main.txt", "m").commit()
        val response = repo.service { loadReview("main", "topic") }
        // Comparing from the merge base leaves main.txt, which exists only on main, out of the
        // topic review.
        assertEquals(listOf("topic.txt"), response.fileChanges.map { it.path })
        assertContains(response.base.warning!!, "Compared from where the head left main")
    }

    @Test
    fun `a folder of repositories resolves the range in the first one that has it`() {
        // Repository a has a single commit and b has two; the folder itself is neither.
        TestRepo(dir.resolve("a")).write("a.txt", "a").commit()
        TestRepo(dir.resolve("b")).apply { write("b.kt", "fun b() {\n}").commit(); write("b.kt", "fun b() {\n    c()\n}").commit() }
        val service = ReviewService2(FolderSource(dir), RepoProvider(), { null }, CacheLimits())
        // With base and head not given, repository a has no default range, and the assertions show
        // that b is the one used.
        val response = service.use { runBlocking { it.loadReview("", "") to it.getReviewCase("", "", "b") } }
        assertEquals("b", response.first.workspaceName)
        // The id is relative to b's top, not to the open folder.
        assertEquals("b.kt#b", response.second!!.symbolChanges.single().id)
    }

    private companion object {
        /**
         * Base version: greet guards with isEmpty and calls format, and check tests a before b.
         */
        const val BASE = """
            class Greeter {
                fun greet(name: String): String {
                    if (name.isEmpty()) {
                        return "nobody"
                    }
                    return format(name)
                }

                fun format(name: String): String {
                    return "Hello, " + name
                }

                fun check(a: Int, b: Int): Int {
                    if (a > 0) return 1
                    if (b > 0) return 2
                    return 0
                }
            }
        """
        /**
         * Head version: adds an import, turns the guard into isBlank, adds a throwing length check
         * and a println, uppercases the name in format, and swaps the two checks in check.
         */
        const val HEAD = """
            import java.util.Locale

            class Greeter {
                fun greet(name: String): String {
                    if (name.isBlank()) {
                        return "nobody"
                    }
                    if (name.length > 40) throw IllegalArgumentException("too long")
                    println(name)
                    return format(name)
                }

                fun format(name: String): String {
                    return "Hello, " + name.uppercase(Locale.ROOT)
                }

                fun check(a: Int, b: Int): Int {
                    if (b > 0) return 2
                    if (a > 0) return 1
                    return 0
                }
            }
        """
    }
}
