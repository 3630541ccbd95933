package app.review

import com.c0x12c.client.response.ReviewFinding

/**
 * A changed symbol: its declaration before and after the change (either may be null),
 * the change's status and its added / removed line counts.
 */
class FileDiff(
    val before: SymbolSpan?,
    val after: SymbolSpan?,
    val status: String,
    var added: Int = 0,
    var removed: Int = 0,
) {
    /**
     * The new side wins when both exist. At least one side must be non-null, or this throws.
     */
    val target: SymbolSpan
        get() = after ?: before!!
    /**
     * Computed once on first use. findings reads it, so both sides' statements are diffed at most
     * once per instance.
     */
    val context by lazy { buildContext(this) }
    val findings by lazy { buildFindings(this) }

    /**
     * Built from target, so a moved or renamed symbol is keyed by its new path and name.
     */
    val key: String
        get() = "${target.source.path}#${target.symbol.qualified}#${target.symbol.kind}"

    /**
     * True when the change is formatting, or a move / rename whose statements did not
     * change and whose signature differs only by the symbol's name.
     */
    val isCosmetic: Boolean get() {
        if (status == "formatting") return true
        // replace drops every occurrence of the name. For example, "fun foo(a: Int)" and "fun
        // bar(a: Int)" both become "fun (a: Int)" and compare equal.
        if (before != null && after != null && status in setOf("renamed", "moved")
            && !context.hasChanges
            && before.normalizedSignature.replace(before.symbol.name, "") ==
           after.normalizedSignature.replace(after.symbol.name, "")
        ) return true
        return false
    }

    /** Diffs the statements of both sides. */
    private fun buildContext(diff: FileDiff): DeltaReport =
        FunctionDiff.diffFunctions(diff.before?.toFlowGraph(), diff.after?.toFlowGraph())

    /**
     * When one side is null (an added or removed symbol), only the statement findings apply.
     */
    private fun buildFindings(diff: FileDiff): List<ReviewFinding> {
        val out = mutableListOf<ReviewFinding>()
        if (before != null && after != null) {
            if (before.normalizedSignature != after.normalizedSignature) {
                out += ReviewFinding(
                    kind = "contract",
                    title = "Signature changed",
                    message = "`${before.normalizedSignature}` became `${after.normalizedSignature}`.",
                    beforeLine = before.symbol.startLine,
                    afterLine = after.symbol.startLine,
                )
            }
            if (before.symbol.name != after.symbol.name) {
                out += ReviewFinding(
                    kind = "renamed",
                    title = "Renamed from ${before.symbol.name}",
                    message = "`${before.symbol.name}` is now `${after.symbol.name}`.",
                    beforeLine = before.symbol.startLine,
                    afterLine = after.symbol.startLine,
                )
            }
            if (before.source.path != after.source.path) {
                out += ReviewFinding(
                    kind = "moved",
                    title = "Moved from ${before.source.path.substringAfterLast('/')}",
                    message = "It was in ${before.source.path}.",
                    beforeLine = before.symbol.startLine,
                    afterLine = after.symbol.startLine,
                )
            }
        }
        // Appended before the emptiness check below, so statement findings suppress the text-only
        // fallback.
        out += diff.context.findings
        // A change that no tracked statement shows — a comment, a detail inside a line —
        // still gets a finding of its own.
        if (before != null && after != null && out.isEmpty()) {
            out += ReviewFinding(
                kind = "text",
                title = "Text changed, statements did not",
                message = "No statement the parser tracks differs: a comment, or a detail inside a line. Read the diff.",
                beforeLine = before.symbol.startLine,
                afterLine = after.symbol.startLine,
            )
        }
        return out
    }
}
