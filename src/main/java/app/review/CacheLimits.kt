/*
 * Finds the Git repositories directly inside a folder and returns their names in alphabetical
 * order, so callers try them in a stable order.
 */
package app.review

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.name

/** Which repositories of the open folder are tried, and in what order. */
class CacheLimits {
    /** The child folders of [path] that are Git repositories, by name; empty when [path] is one itself. */
    fun repoNames(path: Path): List<String> {
        if (path.resolve(".git").let(Files::exists)) return emptyList()
        if (!path.isDirectory()) return emptyList()
        // Only direct children are checked, so a repository nested deeper is not found; `use`
        // closes the directory stream before the list is returned.
        return Files.list(path).use { children ->
            children.filter { Files.exists(it.resolve(".git")) }.map { it.name }.sorted().toList()
        }
    }
}
