/*
 * Command-line entry point. The first argument is the folder, the second the command, and the rest
 * are that command's arguments. It builds a ReviewService2 over the folder, runs the command in a
 * blocking coroutine and prints the result. The exit status is 0 on success, 1 for an
 * HttpStatusException and 2 for an unknown command.
 */
package app.review

import java.nio.file.Path
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

private const val USAGE = """usage: java -jar review.jar FOLDER COMMAND [ARGS]
  loadReview [BASE] [HEAD] | submitReview [BASE] [HEAD] | closeReview [BASE] [HEAD]
  getReviewCase BASE HEAD CASE_ID | getReviewDiff BASE HEAD PATH [BASE_PATH]
  queryReviewItems BASE HEAD [CASE_ID] [PAGE] | queryReviewItemsPage BASE HEAD SIDE PATH START_LINE END_LINE
An empty argument is not given; HEAD may be WORKTREE, the working tree."""

/** Runs one command of the review service on the folder given and prints its result. */
fun main(args: Array<String>) {
    val command = args.getOrNull(1)
    // The command is checked before the service is built, so an unknown command never touches the
    // folder.
    if (command !in COMMANDS) {
        System.err.println(USAGE)
        exitProcess(2)
    }
    // A missing or empty argument becomes null, so an empty argument keeps its position while
    // leaving the value unset.
    val arg = { i: Int -> args.getOrNull(i)?.ifEmpty { null } }
    val service = ReviewService2(FolderSource(Path.of(args[0])), RepoProvider(), { null }, CacheLimits())
    val status = try {
        val result: Any? = runBlocking {
            when (command) {
                "loadReview" -> service.loadReview(arg(2), arg(3))
                "submitReview" -> service.submitReview(arg(2), arg(3))
                "closeReview" -> service.closeReview(arg(2), arg(3))
                "getReviewCase" -> service.getReviewCase(arg(2), arg(3), arg(4))
                "getReviewDiff" -> service.getReviewDiff(arg(2), arg(3), arg(4), arg(5))
                "queryReviewItems" -> service.queryReviewItems(arg(2), arg(3), arg(4), arg(5)?.toInt() ?: 1)
                else -> service.queryReviewItemsPage(arg(2), arg(3), arg(4), arg(5), args[6].toInt(), args[7].toInt())
            }
        }
        // A ReviewEvidence result prints as its rule id on one line and its message below; any
        // other result prints through toString.
        println(if (result is ReviewEvidence) "${result.ruleId}\n${result.message}" else result)
        0
    } catch (e: HttpStatusException) {
        // Only HttpStatusException is mapped to status 1; any other exception propagates after
        // `finally` has run.
        System.err.println("${e.status} ${e.message}")
        1
    } finally {
        // `close` runs on both success and failure, before `exitProcess` ends the JVM.
        service.close()
    }
    exitProcess(status)
}

/**
 * The `else` branch of the dispatch in `main` takes queryReviewItemsPage, so this set is what
 * keeps any other name out of that branch.
 */
private val COMMANDS = setOf(
    "loadReview", "submitReview", "closeReview", "getReviewCase", "getReviewDiff", "queryReviewItems", "queryReviewItemsPage",
)
