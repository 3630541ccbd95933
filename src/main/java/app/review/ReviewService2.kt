/*
 * Serves review requests for a Git range in the open folder: each public call resolves base and
 * head to a RangeKey, then reads two caches indexed by its key string. analysisCache holds jobs
 * that build the change list (ChangeSummary), and reviewCache holds jobs that run the analyzer on
 * such a list and group the report into review cases. Every job is a Deferred launched in one
 * supervisor scope on Dispatchers.IO, so concurrent callers for a range share one job and close()
 * cancels all of them. Working-tree heads are re-read once their stamp is stale, while commit
 * ranges are computed once per key. Each cache is trimmed to four entries, least recently used
 * first.
 */
package app.review

import com.c0x12c.client.response.ChangeSide
import com.c0x12c.client.response.DiffFunction
import com.c0x12c.client.response.DiffNote
import com.c0x12c.client.response.LineEditResponse
import com.c0x12c.client.response.ReviewCaseResponse
import com.c0x12c.client.response.ReviewCaseSummary
import com.c0x12c.client.response.ReviewDiffResponse
import com.c0x12c.client.response.ReviewResponse
import com.c0x12c.client.response.RevisionResponse
import com.c0x12c.client.response.SymbolChange
import com.c0x12c.git.GitRevision
import java.nio.file.Path
import java.util.HashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Serves the Review page: resolves a Git range in the open folder, analyses it
 * in the background and caches the results per range. Git repositories are
 * opened only for the duration of one call.
 */
internal class ReviewService2(
    private val workspace: FolderSource,
    private val repoProvider: RepoProvider,
    private val analyzer: suspend (ChangeSummary) -> AnalysisReport,
    private val timestampSupplier: () -> Long? = { null },
    private val clock: () -> Long = System::nanoTime,
    private val cacheLimits: CacheLimits = CacheLimits(),
) : AutoCloseable, ReviewService {

    // Builds the service with DiffEngine::parseChanges as the analyzer and System::nanoTime as the
    // clock.
    constructor(
        workspace: FolderSource,
        repoProvider: RepoProvider,
        timestampSupplier: () -> Long?,
        cacheLimits: CacheLimits,
    ) : this(
        workspace,
        repoProvider,
        analyzer = DiffEngine::parseChanges,
        timestampSupplier = timestampSupplier,
        cacheLimits = cacheLimits,
    )

    // Opens a new repository handle on each call; runAnalysis and readHeadLabel close it through
    // use.
    private fun openRepository(range: RangeKey): GitRepo? {
        return repoProvider.open(range.repoRoot, range.repoName)
    }

    // Cancelling the scope cancels every pending analysis and review job. Callers still awaiting
    // one of them get a cancellation, which awaitReview turns into a 409 when the caller itself is
    // still active.
    override fun close() {
        scope.cancel()
    }

    // SupervisorJob keeps one failed analysis from cancelling the other jobs in this scope.
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineName("review-analysis"),
    )
    // One counter numbers new cache entries and stamps lastUsed on every access, so creation order
    // and recency are comparable across both caches.
    private val sequence = AtomicLong(0)

    // base holds the merge base chosen by resolveMergeBase, and baseSha holds the sha of the base
    // as the caller named it. The caches are indexed by key, so two RangeKey objects with the same
    // key share entries.
    internal class RangeKey(
        val repoRoot: Path,
        val repoName: String,
        val base: GitRevision,
        val head: GitRevision,
        val baseSha: String?,
    ) {
        /** The head identity is the commit it points at, never the branch name. */
        val key: String = "$repoRoot|$repoName|${base.sha}|${head.sha ?: GitRepo.WORKTREE}"
    }

    // identity is the head label, modifiedAt comes from timestampSupplier, and readAt comes from
    // clock; isCacheFresh compares two of these.
    private class StampKey(
        val identity: String,
        val modifiedAt: Long,
        val readAt: Long,
    )

    // snapshot is the exact change list the analyzer ran on, so counts built from it match the
    // review cases.
    internal class AnalysisResult(
        val range: RangeKey,
        val snapshot: ChangeSummary,
        val detail: AnalysisReport,
        val reviewFiles: List<ReviewPayload>,
    )

    // sequence is fixed at creation and tells older entries from newer ones; lastUsed is refreshed
    // by evictOldest and decides eviction.
    private class CacheEntry<T>(
        val deferred: Deferred<T>,
        val sequence: Long,
    ) {
        /**
         * Starts at the creation number, and evictOldest overwrites it on the first access.
         */
        @Volatile var lastUsed: Long = sequence
        /**
         * For review entries, this is the change list the review is built from. It is set at
         * creation for working-tree loads, or by computeReview once the list is fetched.
         * getOrStartReview compares it by identity.
         */
        @Volatile var snapshot: ChangeSummary? = null
        /**
         * Set only on change-list entries started by the working-tree path of getAnalysis.
         */
        @Volatile var stamp: StampKey? = null
    }

    // Change-list jobs per range key.
    private val analysisCache = ConcurrentHashMap<String, CacheEntry<ChangeSummary>>()
    // Review jobs per range key.
    private val reviewCache = ConcurrentHashMap<String, CacheEntry<AnalysisResult>>()

    /**
     * Resolves the range, waits for its change list and starts the review in
     * the background; the response carries the review only if it is already done.
     */
    override suspend fun loadReview(base: String?, head: String?): ReviewResponse = withContext(Dispatchers.IO) {
        // Resolution blocks on Git reads; runInterruptible lets cancellation of the request
        // interrupt it.
        val range = runInterruptible { resolveRange(base, head) }
        // For a working-tree head, the cached list is reused only while its stamp is fresh.
        val change = getAnalysis(range, range.head.isWorktree())
        // A working-tree load passes its list so the review is built from the same snapshot, and
        // getOrStartReview replaces a review built from another snapshot. Commit ranges pass null
        // and let the review fetch the cached list itself.
        val reviewJob = getOrStartReview(range, if (range.head.isWorktree()) change else null)
        // completedValue is null while the review still runs, which makes reviewReady false.
        runInterruptible { buildResponse(range, change, reviewJob.completedValue()) }
    }

    /** The review is built in the background; this only waits for the result. */
    override suspend fun submitReview(base: String?, head: String?): ReviewResponse = withContext(Dispatchers.IO) {
        // Waits up to the default 300 seconds of awaitReview, then fails with 503.
        val range = resolveRange(base, head)
        val result = awaitReview(range)
        // Uses the snapshot the review was built from rather than a newly read list.
        buildResponse(range, result.snapshot, result)
    }

    override suspend fun closeReview(base: String?, head: String?): ReviewResponse = withContext(Dispatchers.IO) {
        // Never starts a review: peekReview only reports one that has already completed.
        val range = runInterruptible { resolveRange(base, head) }
        val change = getAnalysis(range, range.head.isWorktree())
        runInterruptible { buildResponse(range, change, peekReview(range)) }
    }

    private fun buildResponse(
        range: RangeKey,
        change: ChangeSummary,
        detail: AnalysisResult?,
    ): ReviewResponse {
        // A file may belong to more than one case; keep them all.
        val reviewsByPath = HashMap<String, MutableList<String>>()
        // Example: a case titled A with a diff renamed from old.kt to a.kt and a whole-file change
        // to b.kt maps a.kt, old.kt and b.kt each to [A]. changedPaths is distinct, so a case adds
        // its title once per path.
        detail?.reviewFiles?.forEach { reviewFile ->
            changedPaths(reviewFile).forEach { path ->
                reviewsByPath.getOrPut(path) { ArrayList() }.add(reviewFile.title)
            }
        }

        // Passing baseSha lets the base carry a warning when the merge base differs from the base
        // tip.
        val resolvedBase = toRevisionResponse(range.base, range.baseSha)
        val resolvedHead = toRevisionResponse(range.head)
        return ReviewResponse(
            base = if (range.head.sha != null && range.head.sha == range.base.sha && range.base.rev != range.head.rev) {
                resolvedBase.copy(
                    warning = "Everything on ${range.head.label} is already in ${range.base.label}: there is nothing " +
                        "of its own to review.",
                )
            } else {
                resolvedBase
            },
            head = resolvedHead,
            reviewFiles = detail?.reviewFiles?.map { summarizeCase(it) }.orEmpty(),
            changeCount = change.sortedChanges.size,
            totalAdded = change.totalAdded,
            totalRemoved = change.totalRemoved,
            findingCount = detail?.detail?.findings?.count { !it.isCosmetic } ?: 0,
            warnings = detail?.detail?.warnings.orEmpty(),
            fileChanges = change.sortedChanges.map { it.copy(reviewFiles = reviewsByPath[it.path].orEmpty()) },
            reviewReady = detail != null,
            workspaceName = range.repoName,
        )
    }

    // Collects the after path, then the before path, of every diff, plus each whole-file path;
    // distinct drops repeats such as unrenamed files.
    private fun changedPaths(reviewFile: ReviewPayload): List<String> = buildList {
        reviewFile.diffs.forEach { diff -> addAll(listOfNotNull(diff.after?.source?.path, diff.before?.source?.path)) }
        reviewFile.files.forEach { file -> add(file.path) }
    }.distinct()

    override suspend fun queryReviewItems(
        base: String?,
        head: String?,
        caseId: String?,
        page: Int,
    ): ReviewEvidence = withContext(Dispatchers.IO) {
        // page is passed on as the limit. Any failure to resolve, analyse or wait becomes null,
        // and so a 404.
        summarizeCaseFor(caseId, page, base.orEmpty(), head.orEmpty())
            ?: throw HttpStatusException(404, if (caseId == null) "No review of this range" else "No review case $caseId in this range")
    }

    override suspend fun queryReviewItemsPage(
        base: String?,
        head: String?,
        side: String?,
        path: String?,
        startLine: Int,
        endLine: Int,
    ): ReviewEvidence = withContext(Dispatchers.IO) {
        // Null arguments become empty strings, and a null result becomes a 404.
        return@withContext buildEvidence(side.orEmpty(), path.orEmpty(), startLine, endLine, base.orEmpty(), head.orEmpty()
        ) ?: throw HttpStatusException(404, "Nothing to show for $path in this range")
    }

    /**
     * Resolves a range in the first repository of the open folder that has it.
     * Blank endpoints fall back to the repository's default range. GitRepo reads
     * are blocking, so this path must run on Dispatchers.IO.
     */
    internal fun resolveRange(base: String?, head: String?): RangeKey {
        // Without an open folder, there is nothing to resolve.
        val path = workspace.currentFolder() ?: throw HttpStatusException(409, "Open a folder first")
        // An empty name list still leads to one attempt, made with an empty repository name.
        val names = cacheLimits.repoNames(path).ifEmpty { listOf("") }
        var failure: HttpStatusException? = null
        for (name in names) {
            try {
                val range = resolveRangeIn(path, name, base, head)
                if (range != null) return range
            } catch (e: HttpStatusException) {
                // Keeps only the first error, and a later repository that resolves still wins. If
                // every attempt returns null, the generic 409 below is thrown.
                if (failure == null) failure = e
            }
        }
        throw failure
            ?: HttpStatusException(409, "This folder is not in a Git repository, so there is no history to review")
    }

    /**
     * Resolves one endpoint pair inside one repository. Returns null when the
     * repository cannot be opened, so the caller may try another; an
     * unresolvable endpoint is an error.
     */
    private fun resolveRangeIn(path: Path, repoName: String, base: String?, head: String?): RangeKey? {
        // A null from open skips to the caller's next repository; use closes the handle after
        // resolving.
        return repoProvider.open(path, repoName)?.use { repo ->
            val input = if (base.isNullOrBlank() || head.isNullOrBlank()) {
                repo.range()
                    ?: throw HttpStatusException(
                        409,
                        "This repository has a single commit and no uncommitted changes: nothing to compare yet",
                    )
            } else {
                null
            }
            // input was built above whenever base is blank, so the default base is only read in
            // that case.
            val baseRawInput = base?.ifBlank { null } ?: input!!.base
            // A working-tree revision is rejected as a base, while the head below may be the
            // working tree.
            val baseRevision = repo.revision(baseRawInput)?.takeUnless(GitRevision::isWorktree)
                ?: throw HttpStatusException(
                    400,
                    "The base is not a commit in this repository: ${base?.take(80)}",
                )
            val headRawInput = head?.ifBlank { null } ?: input!!.head
            val headRevision = repo.revision(headRawInput)
                ?: throw HttpStatusException(
                    400,
                    "The head is not a revision in this repository: ${head?.take(80)}",
                )
            // The base becomes the merge base, and baseSha keeps the named base's own sha for the
            // warning in toRevisionResponse.
            RangeKey(
                path,
                repoName,
                resolveMergeBase(repo, baseRevision, headRevision),
                headRevision,
                baseRevision.sha,
            )
        }
    }

    // The base is never the working tree here. A working-tree head has no sha, so HEAD stands in
    // for it when finding the merge base.
    private fun resolveMergeBase(repo: GitRepo, base: GitRevision, head: GitRevision): GitRevision {
        val baseSha = base.sha!!
        // Example: main at sha M with feature branched at F gives mergeBase(M, feature) = F. The
        // result keeps main's rev and label but points at F. With no merge base, the base stays as
        // named.
        val merge = repo.mergeBase(baseSha, head.sha ?: "HEAD") ?: return base
        if (merge == base.sha) return base
        return GitRevision(base.rev, merge, base.label)
    }

    // Only the base call passes baseSha; a warning appears when the compared sha is not the named
    // base's tip.
    private fun toRevisionResponse(revision: GitRevision, baseSha: String? = null): RevisionResponse {
        val sha = revision.sha
        return RevisionResponse(
            rev = revision.rev,
            sha = sha,
            label = revision.label,
            warning = if (baseSha != null && sha != null && baseSha != sha) {
                "Compared from where the head left ${revision.label} (${sha.take(8)}). " +
                    "Commits made on ${revision.label} since then are not part of this review."
            } else {
                null
            },
        )
    }

    override suspend fun getReviewCase(
        base: String?,
        head: String?,
        caseTitle: String?,
    ): ReviewCaseResponse? = withContext(Dispatchers.IO) {
        // Waits for the whole review with the default timeout, so this may fail with 503 or 409 as
        // in awaitReview.
        val range = resolveRange(base, head)
        val analysis = awaitReview(range)
        // Cases are matched by exact title; a null title or no match returns null.
        val reviewCase = analysis.reviewFiles.firstOrNull { it.title == caseTitle } ?: return@withContext null
        ReviewCaseResponse(
            reviewFile = summarizeCase(reviewCase),
            base = toRevisionResponse(analysis.range.base),
            head = toRevisionResponse(analysis.range.head),
            symbolChanges = reviewCase.diffs.map { it.toSymbolChange() },
            fileChanges = reviewCase.files,
        )
    }

    /** The diff of one file in the range, with its changed functions and review notes. */
    override suspend fun getReviewDiff(base: String?, head: String?, path: String?, basePath: String?): ReviewDiffResponse = withContext(Dispatchers.IO) {
        val range = runInterruptible { resolveRange(base, head) }
        // Passing false reuses whatever list is cached for this key, even a working-tree one,
        // without a stamp check.
        val snapshot = getAnalysis(range, false)
        runInterruptible { buildFileDiff(range, snapshot, path, basePath) }
    }

    private fun buildFileDiff(
        range: RangeKey,
        snapshot: ChangeSummary,
        path: String?,
        basePath: String?,
    ): ReviewDiffResponse {
        // basePath narrows the match only when given, which separates entries that share a head
        // path.
        val entry = snapshot.diffs.firstOrNull {
            it.change.path == path && (basePath.isNullOrBlank() || it.change.basePath == basePath)
        } ?: throw HttpStatusException(
            404,
            staleMessage(range, "$path no longer differs from ${range.base.label}", "That file did not change in this range"),
        )

        // Unreadable entries have no content, so only the file's note, or a generic message, is
        // returned.
        if (entry.unreadable) {
            return ReviewDiffResponse(
                base = null,
                head = null,
                edits = emptyList(),
                serverError = entry.fileChange.note ?: "Binary, or too large to read",
            )
        }
        val edits = entry.edits.map { LineEditResponse(it.baseStart, it.baseLines, it.headStart, it.headLines) }

        // Functions and notes name their case only once a review has completed; otherwise
        // reviewFile stays null.
        val reviewFiles = peekReview(range)?.reviewFiles

        // toMap keeps the last title for a key, so a diff in two cases is tagged with the later
        // one.
        val caseByKey = reviewFiles
            ?.flatMap { r -> r.diffs.map { fd -> fd.key to r.title } }
            ?.toMap()
            ?: emptyMap()

        val functions = entry.symbols.first.map { diff ->
            DiffFunction(
                name = diff.target.symbol.qualified,
                status = diff.status,
                baseStartLine = diff.before?.symbol?.startLine,
                baseEndLine = diff.before?.symbol?.endLine,
                headStartLine = diff.after?.symbol?.startLine,
                headEndLine = diff.after?.symbol?.endLine,
                reviewFile = caseByKey[diff.key],
            )
        }.sortedWith(HeadStartComparator())

        // Cosmetic diffs add no notes. A finding goes on the head side when it has an after line,
        // else on the base side, and is dropped with neither. Notes with the same side, line and
        // title then collapse into one, as for two findings keyed "head12Unused import".
        val notes = entry.symbols.first.filter { !it.isCosmetic }.flatMap { diff ->
            diff.findings.mapNotNull { finding ->
                val side = if (finding.afterLine != null) "head" else "base"
                val line = finding.afterLine ?: finding.beforeLine
                line?.let {
                    DiffNote(
                        side = side,
                        line = it,
                        code = finding.kind,
                        title = finding.title,
                        text = finding.message,
                        reviewFile = caseByKey[diff.key],
                    )
                }
            }
        }.distinctBy { "${it.side}${it.line}${it.title}" }

        return ReviewDiffResponse(
            base = entry.base,
            head = entry.head,
            edits = edits,
            functions = functions,
            notes = notes,
        )
    }

    // Only a working-tree list can go stale between reading it and opening a file from it.
    private fun staleMessage(range: RangeKey, whenContent: String, otherwise: String): String =
        if (range.head.isWorktree()) {
            "$whenContent: the working tree changed since this list was read. Reload the change."
        } else {
            otherwise
        }

    // Outcomes: timeout gives 503; cancellation gives 409 when the caller is still active; an
    // HttpStatusException passes through; any other exception gives 500 with at most 200
    // characters of its message. withTimeoutOrNull returns null on timeout instead of throwing.
    internal suspend fun awaitReview(range: RangeKey, timeoutMs: Long = 300_000): AnalysisResult {
        val job = getOrStartReview(range)
        val result = try {
            withTimeoutOrNull(timeoutMs) { job.await() }
        } catch (e: CancellationException) {
            // A cancelled caller propagates its own cancellation; otherwise the
            // job was cancelled because a newer range replaced it.
            currentCoroutineContext().ensureActive()
            // Reached when the caller is still active but the job was cancelled.
            throw HttpStatusException(409, "A newer range replaced this one")
        } catch (e: HttpStatusException) {
            throw e
        } catch (e: Exception) {
            throw HttpStatusException(500, "Could not analyse this range: ${e.message?.take(200)}")
        }
        return result ?: throw HttpStatusException(503, "The range is still being analysed")
    }

    // Commit ranges go through computeIfAbsent, so one job serves every caller for a key.
    // Working-tree ranges read a stamp on every call and start a new job when the cached one is
    // not fresh.
    internal suspend fun getAnalysis(range: RangeKey, worktree: Boolean): ChangeSummary {
        val key = range.key
        var fresh: CacheEntry<ChangeSummary>? = null
        val entry = if (worktree) {
            val existing = analysisCache[key]
            // A null stamp never counts as fresh, so each call then starts a new analysis.
            val stamp = readStamp(range)
            if (existing != null && isCacheFresh(existing, stamp)) {
                existing
            } else {
                // The replaced entry is handed over, so the new analysis can build on its result.
                startAnalysisEntry(range, existing, stamp).also {
                    fresh = it
                    analysisCache[key] = it
                }
            }
        } else {
            analysisCache.computeIfAbsent(key) {
                startAnalysisEntry(range, previous = null, stamp = null).also { fresh = it }
            }
        }
        // A failed or cancelled job is dropped, but the two-argument remove leaves a newer entry
        // under the same key untouched.
        fresh?.let { created ->
            created.deferred.invokeOnCompletion { failure ->
                if (failure != null) analysisCache.remove(key, created)
            }
        }
        // Also marks this entry as just used.
        evictOldest(analysisCache, entry)
        // A failure inside the job is rethrown here to the caller.
        return entry.deferred.await()
    }

    private fun startAnalysisEntry(
        range: RangeKey,
        previous: CacheEntry<ChangeSummary>?,
        stamp: StampKey?,
    ): CacheEntry<ChangeSummary> = CacheEntry(
        deferred = scope.async {
            // Waits for the replaced job and uses its list as previous; if that job failed, it
            // proceeds with null.
            val prior = previous?.deferred?.let { runCatching { it.await() }.getOrNull() }
            runAnalysis(range, prior)
        },
        sequence = sequence.incrementAndGet(),
    ).also { it.stamp = stamp }

    // Fresh only when both stamps exist, the job is not cancelled, the label and modification time
    // match, and the reads are within the window. Example: with a 2 s window, reads at 10.0 s and
    // 11.5 s are fresh, and 10.0 s and 12.5 s are not.
    private fun isCacheFresh(entry: CacheEntry<ChangeSummary>, stamp: StampKey?): Boolean {
        val existing = entry.stamp ?: return false
        val current = stamp ?: return false
        return !entry.deferred.isCancelled &&
            existing.identity == current.identity &&
            existing.modifiedAt == current.modifiedAt &&
            current.readAt - existing.readAt < ReviewConfig.freshWindow().toNanos()
    }

    // A repository that no longer opens fails the job with 409; the handle is closed after the
    // list is built.
    private fun runAnalysis(range: RangeKey, previous: ChangeSummary?): ChangeSummary {
        val repo = openRepository(range)
            ?: throw HttpStatusException(409, "The repository of this range is gone")
        return repo.use { DiffEngine.buildChanges(it, range.base, range.head, previous = previous) }
    }

    // A non-null snapshot comes only from a working-tree load. The cached review is kept if it was
    // built from that same object and is still running or completed with a value. Otherwise it is
    // removed and cancelled, and the two-argument remove spares any entry that replaced it
    // meanwhile.
    private fun getOrStartReview(range: RangeKey, snapshot: ChangeSummary? = null): Deferred<AnalysisResult> {
        if (snapshot != null) {
            reviewCache[range.key]?.let { existing ->
                val fresh = existing.snapshot === snapshot &&
                    (!existing.deferred.isCompleted || existing.deferred.completedValue() != null)
                if (!fresh && reviewCache.remove(range.key, existing)) {
                    existing.deferred.cancel()
                }
            }
        }
        var fresh: CacheEntry<AnalysisResult>? = null
        // Only the caller whose lambda runs gets fresh set, so only that caller starts the job.
        val entry = reviewCache.computeIfAbsent(range.key) {
            startReviewEntry(range, snapshot).also { fresh = it }
        }
        fresh?.let { created ->
            created.deferred.start()
            // Cancels and drops every older review under any key that has not finished. Completed
            // reviews stay cached.
            reviewCache.entries.removeIf { it.isStaleEntry(created) }
        }
        // Trims the review cache to four entries and stamps this one as used.
        evictOldest(reviewCache, entry)
        return entry.deferred
    }

    private fun startReviewEntry(range: RangeKey, snapshot: ChangeSummary?): CacheEntry<AnalysisResult> {
        // lateinit lets the job body refer to its own entry.
        lateinit var entry: CacheEntry<AnalysisResult>
        entry = CacheEntry(
            deferred = scope.async(start = CoroutineStart.LAZY) {
                // Records the fetched list so later getOrStartReview calls can compare against it.
                computeReview(range, snapshot) { entry.snapshot = it }
            },
            sequence = sequence.incrementAndGet(),
        )
        entry.snapshot = snapshot
        return entry
    }

    private suspend fun computeReview(
        range: RangeKey,
        snapshot: ChangeSummary?,
        useSnapshot: (ChangeSummary) -> Unit,
    ): AnalysisResult {
        // A given snapshot is used as is; otherwise the cached commit-range list is fetched and
        // recorded through useSnapshot.
        val change = snapshot ?: getAnalysis(range, worktree = false).also(useSnapshot)
        val detail = analyzer(change)
        // callersOf lets SymbolIndex look up callers of each changed symbol while grouping the
        // report into cases.
        return AnalysisResult(range, change, detail, SymbolIndex.reviewFiles(detail, ::callersOf))
    }

    /** Reads the head label on Dispatchers.IO; null when no timestamp or label is available. */
    private suspend fun readStamp(range: RangeKey): StampKey? {
        // The default supplier returns null, so by default no stamp is made and working-tree lists
        // are never fresh.
        val modifiedAt = timestampSupplier() ?: return null
        // A repository that cannot be opened, or has no head label, yields no stamp.
        val identity = runInterruptible(Dispatchers.IO) { readHeadLabel(range) } ?: return null
        return StampKey(identity, modifiedAt, clock())
    }

    private fun readHeadLabel(range: RangeKey): String? {
        // Null when the repository cannot be opened.
        val repo = openRepository(range) ?: return null
        return repo.use { it.headLabel() }
    }

    // Never waits: null while the review is absent, running, cancelled or failed.
    private fun peekReview(range: RangeKey): AnalysisResult? {
        val entry = reviewCache[range.key] ?: return null
        return entry.deferred.completedValue()
    }

    // isCancelled is also true for a job that failed, so getCompleted only runs on a successful
    // job.
    private fun <T> Deferred<T>.completedValue(): T? =
        if (isCompleted && !isCancelled) getCompleted() else null

    // Example: five entries with lastUsed 3, 7, 9, 12 and 15 lose the one at 3. Removal only
    // unmaps the entry and does not cancel its job.
    private fun <T> evictOldest(cache: ConcurrentHashMap<String, CacheEntry<T>>, entry: CacheEntry<T>) {
        entry.lastUsed = sequence.incrementAndGet()
        // The current entry has just taken the newest number, so other entries are evicted before
        // it.
        while (cache.size > 4) {
            val oldest = cache.entries.minByOrNull { it.value.lastUsed } ?: return
            cache.remove(oldest.key, oldest.value)
        }
    }

    private fun <T> Map.Entry<String, CacheEntry<T>>.isStaleEntry(newest: CacheEntry<T>): Boolean {
        // Older and unfinished entries are cancelled and reported stale so removeIf drops them;
        // finished ones are kept.
        val stale = value.sequence < newest.sequence && !value.deferred.isCompleted
        if (stale) {
            value.deferred.cancel()
        }
        return stale
    }

    // Totals add symbol-level diffs and whole-file changes of the case.
    private fun summarizeCase(reviewFile: ReviewPayload): ReviewCaseSummary {
        val paths = changedPaths(reviewFile)
        return ReviewCaseSummary(
            title = reviewFile.title,
            summary = reviewFile.summary,
            body = reviewFile.body,
            reasons = reviewFile.reasons,
            files = paths,
            symbolChangeCount = reviewFile.diffs.size,
            totalAdded = reviewFile.diffs.sumOf { it.added } + reviewFile.files.sumOf { it.added },
            totalRemoved = reviewFile.diffs.sumOf { it.removed } + reviewFile.files.sumOf { it.removed },
        )
    }

    private fun FileDiff.toSymbolChange(): SymbolChange {
        val entity = target.symbol
        // The id is kept only while the workspace still maps it to a file; without it,
        // outgoingCallCount is null.
        val id = after?.symbol?.id?.takeIf { workspace.fileFor(it) != null }
        val rootPath = target.source.path
        // basePath is set only when the file was renamed.
        val previousRootPath = before?.source?.path?.takeIf { it != rootPath }
        val side = { span: SymbolSpan? ->
            span?.let { ChangeSide(it.symbol.startLine, it.symbol.endLine, it.normalizedSignature) }
        }
        // Cosmetic changes report no findings, calls, callers or references.
        return SymbolChange(
            key = key,
            name = entity.name,
            owner = entity.owner,
            kind = entity.kind,
            status = status,
            path = rootPath,
            basePath = previousRootPath,
            base = side(before),
            head = side(after),
            id = id,
            outgoingCallCount = id?.let { identity ->
                workspace.flowEdges(identity, cross = false).count { edge -> edge.type == "call" }
            },
            findings = if (isCosmetic) emptyList() else findings,
            calls = if (isCosmetic) emptyList() else context.steps,
            callers = if (isCosmetic) emptyList() else context.rows,
            references = if (isCosmetic) emptyList() else context.exits,
        )
    }

    /** Callers of the changed symbol, if its id still resolves in the workspace. */
    private fun callersOf(entry: FileDiff): List<String>? {
        // Uses the same id check as toSymbolChange and returns the source of each call edge into
        // the symbol.
        val id = entry.after?.symbol?.id?.takeIf { workspace.fileFor(it) != null } ?: return null
        return workspace.flowEdges(id, cross = false).filter { it.type == "call" }.map { it.from }
    }

    private suspend fun summarizeCaseFor(title: String?, limit: Int, base: String, head: String): ReviewEvidence? {
        // Any resolution failure yields null, which the caller turns into a 404.
        val range = runCatching { resolveRange(base, head) }.getOrNull() ?: return null
        val heading = "base ${range.base.label} → head ${range.head.label}"
        if (title == null) {
            // Without a title, a summary is built from the change list and a review awaited for at
            // most 30 seconds.
            val analysis = runCatching { getAnalysis(range, worktree = false) }.getOrNull() ?: return null
            // If the review is not ready in time, the summary is built without cases.
            val review = runCatching { awaitReview(range, timeoutMs = 30_000) }.getOrNull()
            return ReviewRenderer.buildReviewSummary(heading, analysis, toRevisionResponse(range.base, range.baseSha).warning, review?.reviewFiles, limit)
        }
        // Uses the default timeout of awaitReview.
        val review = runCatching { awaitReview(range) }.getOrNull() ?: return null
        // Titles are matched exactly; no match returns null.
        val reviewCase = review.reviewFiles.firstOrNull { it.title == title } ?: return null
        return ReviewRenderer.buildCaseDetail(heading, range.base.label, range.head.label, reviewCase)
    }

}
