/*
 * Declares an asynchronous review API keyed by a base and head pair, following the Kotlin
 * coroutine convention: each operation takes a Continuation and returns Object, so the result
 * either comes back at once or arrives later through the continuation. Operations load, submit and
 * close a review, fetch a case or a file diff, and query evidence by page or by line range. The
 * static helper fills in a default page before delegating to queryReviewItems.
 */
package app.review;

import com.c0x12c.client.response.ReviewCaseResponse;
import com.c0x12c.client.response.ReviewDiffResponse;
import com.c0x12c.client.response.ReviewResponse;

import kotlin.coroutines.Continuation;

public interface ReviewService {

    Object loadReview(String base, String head, Continuation<? super ReviewResponse> $completion);

    Object submitReview(String base, String head, Continuation<? super ReviewResponse> $completion);

    Object closeReview(String base, String head, Continuation<? super ReviewResponse> $completion);

    Object getReviewCase(String base, String head, String caseId, Continuation<? super ReviewCaseResponse> $completion);

    Object getReviewDiff(String base, String head, String path, String basePath, Continuation<? super ReviewDiffResponse> $completion);

    Object queryReviewItems(String base, String head, String caseId, int page, Continuation<? super ReviewEvidence> $completion);

    // Applies the default page (1) when bit 8 of the mask is set.
    static Object queryReviewItems$default(ReviewService reviewService, String base, String head, String caseId, int page, Continuation continuation, int mask, Object handler) {
        // A non-null handler is always rejected, so callers must pass null here.
        if (handler != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: describe");
        }
        // Only the flag with value 8 is tested; any other mask bits are ignored.
        if ((mask & 8) != 0) {
            page = 1;
        }
        // Without that flag the caller's page passes through unchanged, including zero or negative
        // values.
        return reviewService.queryReviewItems(base, head, caseId, page, continuation);
    }

    Object queryReviewItemsPage(String base, String head, String side, String path, int startLine, int endLine, Continuation<? super ReviewEvidence> $completion);
}
