/*
 * Wraps a parsed block as a node in a tree of steps, with parent links, depth and labels set from
 * outside, and turns it into a StepSide for output. A leaf branch whose text contains throw, raise
 * or return gets a cached summary, which makes isExit true and extends exitLabel.
 */
package app.review

import com.c0x12c.client.response.StepSide
import com.c0x12c.sourceparser.parse.ParsedBlock

class StepNode(val index: Int, val block: ParsedBlock) {
    var parent: StepNode? = null
    val children: MutableList<StepNode> = ArrayList()
    var depth = 0
    var key = ""
    var labels: List<String> = emptyList()
    var partner: StepNode? = null
    var status = ""
    var branchIndex = -1

    val startLine: Int get() = block.line
    val endLine: Int get() = block.endLine

    fun isExit(): Boolean {
        val kind = block.kind
        return kind == "throw" || kind == "return" || summary != null
    }
    
    val exitLabel: String get() = summary?.let { "${block.title} → $it" } ?: block.title
    
    val enclosingNodes: Set<StepNode>
        get() {
            val result = mutableSetOf<StepNode>()
            // Walks parent links up to the root, so a root node yields an empty set.
            var p = parent
            while (p != null) {
                result.add(p)
                p = p.parent
            }
            return result
        }

    fun toStepSide(): StepSide = StepSide(startLine, endLine, block.title, block.text.take(160), depth, labels)

    /**
     * Computed once on first read, also through isExit or exitLabel, so children added later do
     * not change it.
     */
    val summary: String? by lazy { computeSummary(this) }

    // A leaf branch that ends in throw/raise/return is summarized by that exit statement.
    private fun computeSummary(node: StepNode): String? {
        if (node.block.kind != "branch") return null
        if (node.children.isNotEmpty()) return null
        // The match runs from the keyword only to the end of that same line.
        val match = exitPattern.find(node.block.text) ?: return null
        // For the match "return x;" this trims to "return x", then caps it at 48 characters.
        val exit = match.value.trim().trimEnd('{', ';', ' ')
        return exit.take(48)
    }

    private companion object {
        val exitPattern = Regex("\\b(throw|raise|return)\\b.*")
    }
}
