/*
 * Builds fixture repositories step by step through chained writes, deletes, commits and branch
 * switches, then runs a suspend block against a ReviewService2 over the same folder and closes the
 * service when the block ends.
 */
package app.review

import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteExisting
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.lib.PersonIdent

/** A Git repository in a temporary folder, and the service on it as Main wires it. */
internal class TestRepo(val root: Path) {
    private val git = Git.init().setDirectory(root.toFile()).setInitialBranch("main").call()
    private val who = PersonIdent("Test", "test@example.com")

    fun write(path: String, text: String) = apply {
        // Indented test literals are trimmed and end with one newline; missing parent folders are
        // created.
        root.resolve(path).also { it.parent.createDirectories() }.writeText(text.trimIndent() + "\n")
    }

    fun delete(path: String) = apply { root.resolve(path).deleteExisting() }

    fun commit(): String {
        git.add().addFilepattern(".").call()
        // The pattern add stages new and changed files, and this update pass also stages
        // deletions.
        git.add().setUpdate(true).addFilepattern(".").call()
        return git.commit().setMessage("change").setAuthor(who).setCommitter(who).setSign(false).call().name
    }

    fun branch(name: String) = apply { git.checkout().setCreateBranch(true).setName(name).call() }

    fun checkout(name: String) = apply { git.checkout().setName(name).call() }

    fun <T> service(call: suspend ReviewService2.() -> T): T =
        ReviewService2(FolderSource(root), RepoProvider(), { null }, CacheLimits()).use { runBlocking { it.call() } }
}
