/*
 * Parses every readable source file of the open folder into symbols and calls, once and on first
 * use, keyed by each file's path from the folder. `fileFor` scans those parses for the file that
 * holds a symbol id. `flowEdges` takes that file and the symbol's name and collects matching call
 * sites, either from that one file or from every parsed file.
 */
package app.review

import com.c0x12c.sourceparser.Language
import com.c0x12c.sourceparser.parse.ParsedSource
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.io.path.relativeTo

/**
 * The open folder: the symbols of its files and the calls between them, read once with
 * [OutlineParser]. [fileFor] gives a file's path from the folder, with '/'; each symbol is named by its
 * file's path from the top of the Git repository that holds it (from the folder, when none does), as
 * [DiffEngine] names them.
 */
class FolderSource(private val folder: Path) {

    /** An edge of the call graph into a symbol: [from] is the caller's id. */
    class FlowEdge(val from: String, val type: String)

    /**
     * The map is built on first use and never rebuilt, so files edited on disk later are not seen
     * through this instance.
     */
    private val sources: Map<String, ParsedSource> by lazy {
        /**
         * Any path with a dot-prefixed segment, such as .git, is skipped, and so is any file over
         * GitRepo.MAX_FILE_BYTES; the walk stream is closed before parsing starts.
         */
        Files.walk(folder).use { paths ->
            paths.filter { path -> path.relativeTo(folder).none { it.name.startsWith(".") } }
                .filter { it.isRegularFile() && Files.size(it) <= GitRepo.MAX_FILE_BYTES }
                .toList()
        }.mapNotNull { file ->
            val path = file.relativeTo(folder).joinToString("/")
            val absolute = file.toAbsolutePath().normalize()
            // The nearest ancestor that holds .git is taken as the repository top. For example,
            // folder/b/src/X.kt inside repository folder/b is keyed as b/src/X.kt but parsed under
            // the name src/X.kt.
            val top = generateSequence(absolute.parent) { it.parent }.firstOrNull { it.resolve(".git").exists() }
            val name = absolute.relativeTo(top ?: folder.toAbsolutePath().normalize()).joinToString("/")
            // A file that cannot be read, or whose language is not recognised from its name and
            // first 4000 characters, is dropped instead of failing the whole map.
            runCatching {
                val text = file.readText()
                Language.forPath(file.name) { text.take(4000) }?.let { path to OutlineParser.parse(name, it, text) }
            }.getOrNull()
        }.toMap()
    }

    /** The open folder, or null when there is none. */
    fun currentFolder(): Path? = folder.takeIf { it.isDirectory() }

    /** The path of the file that holds the symbol [symbolId] now, or null. */
    fun fileFor(symbolId: String): String? =
        sources.entries.firstOrNull { (_, source) -> source.symbols.any { it.id == symbolId } }?.key

    /** The calls into the symbol [symbolId]; without [cross], only those from its own file. */
    fun flowEdges(symbolId: String, cross: Boolean): List<FlowEdge> {
        val path = fileFor(symbolId) ?: return emptyList()
        // Calls are matched by the symbol's bare name, so a call to any symbol of the same name
        // counts as an edge into this one.
        val name = sources.getValue(path).symbols.first { it.id == symbolId }.name
        // With `cross` set to false, only the file found by `fileFor` contributes; every edge gets
        // the type "call".
        return sources.filterKeys { cross || it == path }.values
            .flatMap { source -> source.calls.filter { it.name == name } }
            .map { FlowEdge(it.callerId, "call") }
    }
}
