/*
 * Wraps a JGit repository to compare revisions, where a revision is either a commit or the working
 * tree (a null sha). `diff` scans the base commit tree against the head tree or the files on disk,
 * then runs rename detection, reading the head side from the matching content source. `readFile`
 * and `fileStamp` read one file; `range`, `revision` and `mergeBase` turn names into revisions.
 * `LineDiffer` turns two texts into hunks. The repository stays open until `close`.
 */
package app.review

import com.c0x12c.git.GitChange
import com.c0x12c.git.GitFileStamp
import com.c0x12c.git.GitRevision
import com.c0x12c.git.LineEdit
import java.io.File
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.diff.ContentSource
import org.eclipse.jgit.diff.DiffEntry
import org.eclipse.jgit.diff.DiffFormatter
import org.eclipse.jgit.diff.HistogramDiff
import org.eclipse.jgit.diff.RawText
import org.eclipse.jgit.diff.RawTextComparator
import org.eclipse.jgit.diff.RenameDetector
import org.eclipse.jgit.lib.NullProgressMonitor
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.revwalk.filter.RevFilter
import org.eclipse.jgit.treewalk.CanonicalTreeParser
import org.eclipse.jgit.treewalk.FileTreeIterator
import org.eclipse.jgit.treewalk.TreeWalk
import org.eclipse.jgit.util.io.DisabledOutputStream

/**
 * One Git repository, opened for the duration of one call. Revisions are commits, or the
 * working tree (the files on disk, tracked and untracked but not ignored) under the name
 * [WORKTREE].
 */
class GitRepo(private val repository: Repository) : AutoCloseable {

    /** The default base and head names of a range. */
    class Range(val base: String, val head: String)

    /** The files that differ from [base] to [head], with renames detected. */
    fun diff(base: GitRevision, head: GitRevision): List<GitChange> =
        repository.newObjectReader().use { reader ->
            DiffFormatter(DisabledOutputStream.INSTANCE).use { formatter ->
                formatter.setRepository(repository)
                // The base must be a commit: a working-tree base has no sha, and the non-null
                // assertion throws.
                val baseTree = CanonicalTreeParser(null, reader, commitTree(base.sha!!))
                // A commit head is read from its tree; a null sha means the working tree, walked
                // through the files on disk.
                val headTree = head.sha?.let { CanonicalTreeParser(null, reader, commitTree(it)) }
                    ?: FileTreeIterator(repository)
                // The raw scan entries must be added before `compute`, which pairs deletes with
                // adds of similar content into renames.
                val detector = RenameDetector(repository).apply { addAll(formatter.scan(baseTree, headTree)) }
                // Working-tree files are not in the object database, so their side is read from disk.
                val headSource = if (head.isWorktree()) ContentSource.create(FileTreeIterator(repository)) else ContentSource.create(reader)
                // The base side is always read from the object database; each entry of the
                // rename-merged result becomes a GitChange.
                detector.compute(ContentSource.Pair(ContentSource.create(reader), headSource), NullProgressMonitor.INSTANCE)
                    .map(::toChange)
            }
        }

    /** The text of [path] at [rev]; null when it is missing, binary or too large. */
    fun readFile(rev: GitRevision, path: String): String? {
        // Both branches check the size against MAX_FILE_BYTES (1 shl 20 = 1048576 bytes) before
        // loading, so a larger file yields null without being read.
        val bytes = if (rev.isWorktree()) {
            File(repository.workTree, path).takeIf { it.isFile && it.length() <= MAX_FILE_BYTES }?.readBytes()
        } else {
            // `TreeWalk.forPath` returns null when the path does not exist at that commit, which
            // falls through to null.
            repository.newObjectReader().use { reader ->
                TreeWalk.forPath(reader, path, commitTree(rev.sha!!))
                    ?.let { reader.open(it.getObjectId(0)) }
                    ?.takeIf { it.size <= MAX_FILE_BYTES }?.bytes
            }
        } ?: return null
        // JGit's binary check treats content such as bytes containing a NUL as binary; everything
        // else is decoded as UTF-8.
        return if (RawText.isBinary(bytes)) null else String(bytes, Charsets.UTF_8)
    }

    /** The size and modification time of the working-tree file [path]; null when it is missing. */
    fun fileStamp(path: String): GitFileStamp? =
        File(repository.workTree, path).takeIf { it.exists() }?.let { GitFileStamp(it.length(), it.lastModified()) }

    /** The checked-out branch and the commit of HEAD; null without HEAD. */
    fun headLabel(): String? {
        val head = repository.resolve("HEAD") ?: return null
        // The result is the full ref name and the commit id joined by '@'.
        return "${repository.fullBranch}@${head.name}"
    }

    /**
     * HEAD against the working tree when it has changes, else HEAD~1 against HEAD; null for a
     * repository with a single commit and a clean working tree.
     */
    fun range(): Range? {
        // Without a HEAD there are no commits, so there is no range.
        repository.resolve("HEAD") ?: return null
        // Any uncommitted or untracked change makes the default range HEAD against the working
        // tree.
        if (!Git(repository).status().call().isClean) return Range("HEAD", WORKTREE)
        // With a clean working tree, the range is the last commit against its parent, or null when
        // HEAD has no parent.
        return repository.resolve("HEAD~1")?.let { Range("HEAD~1", "HEAD") }
    }

    /** The commit that [name] names, or the working tree for [WORKTREE]; null when there is none. */
    fun revision(name: String): GitRevision? {
        // WORKTREE becomes a revision with a null sha, which `isWorktree` reports.
        if (name == WORKTREE) return GitRevision(name, null, "working tree")
        // The ^{commit} suffix peels a tag to its commit. A name that does not resolve to a
        // commit, or whose resolution throws, gives null.
        val id = runCatching { repository.resolve("$name^{commit}") }.getOrNull() ?: return null
        return GitRevision(name, id.name, name)
    }

    /** The best common ancestor of the commits [a] and [b], or null when they have none. */
    fun mergeBase(a: String, b: String): String? = RevWalk(repository).use { walk ->
        walk.revFilter = RevFilter.MERGE_BASE
        walk.markStart(walk.parseCommit(repository.resolve(a)))
        walk.markStart(walk.parseCommit(repository.resolve(b)))
        // Under the MERGE_BASE filter, the first commit the walk yields is a merge base of the two
        // starts; `next` returns null when they share no ancestor.
        walk.next()?.name
    }

    override fun close() = repository.close()

    /**
     * Each call opens a fresh RevWalk and closes it at once; only the commit's tree id is kept.
     */
    private fun commitTree(sha: String) = RevWalk(repository).use { it.parseCommit(repository.resolve(sha)).tree }

    /**
     * Copies are reported as additions at the new path. Only renames carry oldPath, and a deletion
     * has no head path.
     */
    private fun toChange(entry: DiffEntry): GitChange = when (entry.changeType) {
        DiffEntry.ChangeType.ADD, DiffEntry.ChangeType.COPY -> GitChange(entry.newPath, null, "added", null, entry.newPath)
        DiffEntry.ChangeType.DELETE -> GitChange(entry.oldPath, null, "deleted", entry.oldPath, null)
        DiffEntry.ChangeType.RENAME -> GitChange(entry.newPath, entry.oldPath, "renamed", entry.oldPath, entry.newPath)
        else -> GitChange(entry.newPath, null, "modified", entry.oldPath, entry.newPath)
    }

    /** The line diff of two texts (histogram diff), as hunks with 1-based starts. */
    object LineDiffer {
        fun diff(before: String, after: String): List<LineEdit> =
            HistogramDiff().diff(RawTextComparator.DEFAULT, RawText(before.toByteArray()), RawText(after.toByteArray()))
                .map { LineEdit(start(it.beginA, it.lengthA), it.lengthA, start(it.beginB, it.lengthB), it.lengthB) }

        // A unified diff header names the line before an empty side.
        private fun start(begin: Int, length: Int) = if (length == 0) begin else begin + 1
    }

    companion object {
        /** The name of the working tree as a revision. */
        const val WORKTREE = "WORKTREE"
        /** The largest file that is read as text. */
        const val MAX_FILE_BYTES = 1L shl 20

        /**
         * `differ` is the same LineDiffer object, and `lineEdits` forwards to it.
         */
        val differ = LineDiffer

        fun lineEdits(before: String, after: String): List<LineEdit> = differ.diff(before, after)
    }
}
