package app.review

import com.c0x12c.client.response.CodeLocation

/**
 * A rule id and message, with the code locations they refer to.
 */
class ReviewEvidence(
    val ruleId: String,
    val message: String,
    val locations: List<CodeLocation>,
)
