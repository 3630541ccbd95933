/*
 * Opens the repository that holds a path under the folder, searching upward from root/name for a
 * Git directory.
 */
package app.review

import java.nio.file.Path
import org.eclipse.jgit.storage.file.FileRepositoryBuilder

/** Opens the Git repositories of the open folder. */
class RepoProvider {
    /** The repository that holds root/[name] ([name] "" is root itself), or null when there is none. */
    fun open(root: Path, name: String): GitRepo? {
        val builder = FileRepositoryBuilder().findGitDir(root.resolve(name).toFile())
        // When no Git directory is found up the tree, the result is null rather than an exception.
        if (builder.gitDir == null) return null
        return GitRepo(builder.build())
    }
}
