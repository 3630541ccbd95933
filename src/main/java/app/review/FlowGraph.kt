package app.review

import com.c0x12c.client.response.ExitPath
import com.c0x12c.sourceparser.parse.ParsedBlock
import com.c0x12c.sourceparser.parse.ParsedCall
import com.c0x12c.sourceparser.parse.ParsedSymbol

/**
 * The block-level control-flow graph of one function:
 *
 *  - structure + containment ([nodes], [StepNode.parent]/[StepNode.children])
 *    from line overlap;
 *  - a per-block identity [StepNode.key] (kind + the block's source text);
 *  - exit analysis ([exitPathFrom]), and
 *  - the calls made in each block ([StepNode.labels]).
 *
 * Pure: built from the parsed symbol + its source lines + the parsed calls.
 */
class FlowGraph(
    symbol: ParsedSymbol,
    private val lines: List<String>,
    calls: List<ParsedCall>,
) {
    /** Every block of the function, in line order (entry first). */
    val nodes: List<StepNode> = symbol.blocks
        .sortedBy { it.line }
        .mapIndexed { i, b -> StepNode(i, b) }

    /** The function's last line — the implicit-return anchor for exit paths. */
    private val endLine: Int = symbol.endLine

    init {
        // 1) Containment by line overlap: a block's parent is the nearest
        //    earlier-starting block on the stack that still covers its end.
        val stack = ArrayDeque<StepNode>()
        // Entry is excluded, so it never becomes a parent; blocks are visited in start order.
        for (node in nodes.filter { it.block.kind != "entry" }) {
            // Blocks ending before this one ends cannot cover it, so they leave the stack.
            while (stack.isNotEmpty() && stack.last().endLine < node.endLine) {
                stack.removeLast()
            }
            val parent = stack.lastOrNull()
            if (parent != null) {
                node.parent = parent
                node.depth = parent.depth + 1
                parent.children.add(node)
            }
            // Single-line blocks are never pushed, so they never become parents.
            if (node.endLine > node.startLine) {
                stack.add(node)
            }
        }

        // 2) Identity per block: kind + its whitespace-trimmed source text,
        //    up to the line before its first child block (or capped at 40
        //    lines past its start when it has no children).
        for (node in nodes) {
            node.key = if (node.block.kind == "entry") {
                "entry"
            } else {
                val last = node.children.firstOrNull()?.let { it.startLine - 1 }
                    ?: minOf(node.endLine, node.startLine + 40)
                // Coercing the end to at least startLine keeps the start line even when a child
                // opens on that same line.
                val text = lines.subList(
                    (node.startLine - 1).coerceIn(0, lines.size),
                    last.coerceIn(node.startLine, lines.size),
                ).joinToString(" ") { it.trim() }.trim()
                "${node.block.kind}|$text"
            }
        }

        // 3) Labels: the function's own calls, grouped by the innermost block
        //    containing the call line, sorted by line and de-duplicated.
        val callsByBlock = calls
            .filter { it.callerId == symbol.id }
            .groupBy { call ->
                nonEntryBlocks()
                    .filter { call.line in it.startLine..it.endLine }
                    .maxByOrNull { it.startLine }
            }
        // Calls outside every non-entry block group under the null key and label no block.
        for (node in nonEntryBlocks()) {
            node.labels = callsByBlock[node].orEmpty()
                .sortedBy { it.line }
                .map { describeCall(it) }
                .distinct()
        }
    }

    /** The non-entry blocks, in line order. */
    fun nonEntryBlocks(): List<StepNode> = nodes.filter { it.block.kind != "entry" }

    /** Whether the function can fall off its end (the last top-level block
     * isn't a throw/return). */
    fun fallsThrough(): Boolean {
        // With no non-entry blocks, the function counts as falling through.
        val last = nonEntryBlocks().lastOrNull { it.parent == null }
        return last == null || (last.block.kind != "throw" && last.block.kind != "return")
    }

    /** The exit path for a change at [from] (or at the function's end when null):
     * the blocks above it that exit directly and those reached by falling through. */
    fun exitPathFrom(from: StepNode?): ExitPath {
        val enclosure = from?.enclosingNodes.orEmpty()
        val exits = mutableListOf<Int>()
        val fallThrough = mutableListOf<Int>()
        for (node in nonEntryBlocks()) {
            // Only blocks starting above the change are considered; with a null from, every block
            // is.
            if (from != null && node.startLine >= from.startLine) continue // below the change
            // A block enclosing the change is listed with the exits.
            if (node in enclosure) {
                exits.add(node.branchIndex)
                continue
            }
            // Outermost ancestor of the node that doesn't enclose the change.
            val exitPoint = generateSequence(node) { it.parent }
                .takeWhile { it !in enclosure }.last()
            // When not null, this parent is in the enclosure, since the walk stopped just below
            // it.
            val sibling = exitPoint.parent
            if (sibling != null && from != null) {
                // The ancestor of the change that sits directly under `sibling`.
                val ancestor = generateSequence(from) { it.parent }.first { it.parent === sibling }
                if (isSkippableBranch(sibling, exitPoint, ancestor)) continue
            }
            // A node that is its own exit point exits directly; one nested under it is listed as
            // fall-through.
            if (exitPoint === node) exits.add(node.branchIndex) else fallThrough.add(node.branchIndex)
        }
        // Anchored at the change's start line, or at endLine when there is no change block.
        return ExitPath(from?.startLine ?: endLine, exits, fallThrough)
    }

    /** Whether [exitPoint] and [ancestor] are separate arms of the branch
     * [sibling]: always for a "Match" branch, otherwise when a line between
     * them, outside the branch's other children, opens another arm. */
    private fun isSkippableBranch(sibling: StepNode, exitPoint: StepNode, ancestor: StepNode): Boolean {
        if (sibling.block.kind != "branch") return false
        // Arms of a "Match" branch count as separate without scanning for keywords.
        if (sibling.block.title.startsWith("Match")) return true
        val children = sibling.children.filter {
            it.startLine > exitPoint.startLine && it.startLine < ancestor.startLine
        }
        // Lines inside children lying between the two are skipped, so a keyword in a nested block
        // doesn't count; if exitPoint ends at or after ancestor's start, the range is empty and
        // the result is false.
        for (line in (exitPoint.endLine + 1..ancestor.startLine)) {
            if (children.any { line in it.lineSpan }) continue
            // Lines are 1-based; a line beyond the source is skipped.
            val text = lines.getOrNull(line - 1) ?: continue
            if (elseKeywordRegex.containsMatchIn(text)) return true
        }
        return false
    }

    /** "target.name()" — the call label, receiver included unless it is this/self. */
    private fun describeCall(call: ParsedCall): String {
        // Receiver "list" and name "add" give "list.add()"; receiver "this" gives "add()".
        val receiver = call.receiver?.takeIf { it != "this" && it != "self" }
        val head = receiver?.plus(".") ?: ""
        return "$head${call.name}()"
    }

    private val StepNode.lineSpan: IntRange get() = startLine..endLine

    private companion object {
        // A line opening another arm of a decision (optionally after a closing brace).
        val elseKeywordRegex = Regex("""^\s*\}?\s*(else|elif|elsif|catch|except|rescue|finally|ensure|case|default|when)\b""")
    }
}
