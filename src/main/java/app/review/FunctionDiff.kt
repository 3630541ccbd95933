/*
 * Compares two versions of a function's flow graph and builds a DeltaReport with a status for each
 * step, side-by-side rows, exit rules and review findings. diffFunctions drives the work.
 * matchNodes pairs the two node lists and writes partner, status and branchIndex onto the StepNode
 * objects themselves. Every later builder reads that shared mutable state, so they only give
 * sensible results after matching. buildExits writes exit notes as text, and buildFindings parses
 * that text back, so the two must keep the same wording.
 */
package app.review

import com.c0x12c.client.response.DeltaExit
import com.c0x12c.client.response.DeltaRow
import com.c0x12c.client.response.DeltaStep
import com.c0x12c.client.response.ExitPath
import com.c0x12c.client.response.ReviewFinding

/**
 * Diff two FlowGraph rails.
 *
 * How it works:
 *
 * 1. Steps are matched by key with a longest-common-subsequence pass. That keeps
 *    equal order, so only removals and additions leave the spine.
 * 2. Unmatched steps with an equal key on both sides are paired as moved.
 * 3. Remaining steps are paired as changed only between the same matched anchors,
 *    when their kind is equal and their tokens are similar enough.
 * 4. Matched steps whose enclosing parent no longer matches are marked rewrapped.
 * 5. Deletions, additions, rewraps, reorders, condition edits, and exit rules become
 *    explicit findings.
 */
object FunctionDiff {
  private val tokenPattern = Regex("[A-Za-z_][A-Za-z0-9_]*|\\d+")

  /**
   * Either graph may be null. A null graph gives no nodes, so every step on the other side ends up
   * added or removed, and no exit rules are built.
   */
  fun diffFunctions(left: FlowGraph?, right: FlowGraph?): DeltaReport {
    val leftNodes = left?.nodes.orEmpty()
    val rightNodes = right?.nodes.orEmpty()
    // This must run first. It sets the partner, status and branchIndex values that the rows, steps,
    // exits and findings read.
    matchNodes(leftNodes, rightNodes)

    val entryRows = buildRows(leftNodes, rightNodes)

    // Base entries come first, so distinctBy keeps the base node of a pair. A head-only node gets
    // a null base side through its null partner.
    val steps = (leftNodes.map { it.branchIndex to it } + rightNodes.map { it.branchIndex to it })
      .distinctBy { it.first }
      .sortedBy { it.first }
      .map { (id, node) ->
        val baseNode = if (node in leftNodes) node else node.partner
        val headNode = if (node in rightNodes) node else node.partner
        DeltaStep(id, node.status, node.block.kind, baseNode?.toStepSide(), headNode?.toStepSide())
      }

    // Exit rules compare routes on both sides, so they are built only when both graphs exist; with
    // either graph null the list is empty.
    val exits = if (left != null && right != null) buildExits(left, right) else emptyList()
    val findings = buildFindings(left, right, exits)
    return DeltaReport(steps, entryRows, exits, findings)
  }

  /**
   * Every pass after the LCS walk finds unmatched nodes by a null partner, so the nodes must
   * arrive unpaired.
   */
  private fun matchNodes(leftNodes: List<StepNode>, rightNodes: List<StepNode>) {
    // The extra zero row and column end the recursion. lengths[l][r] is the LCS length of the key
    // suffixes that start at l and r.
    val lengths = Array(leftNodes.size + 1) { IntArray(rightNodes.size + 1) }
    for (l in leftNodes.indices.reversed()) for (r in rightNodes.indices.reversed()) {
      lengths[l][r] = if (leftNodes[l].key == rightNodes[r].key) lengths[l + 1][r + 1] + 1
                      else maxOf(lengths[l + 1][r], lengths[l][r + 1])
    }
    var l = 0
    var r = 0
    // For base keys A B C and head keys B A C: A≠B, and both options give 2, so l advances. B
    // pairs with B. At C vs A, lengths[3][1]=0 < lengths[2][2]=1, so r advances. Then C pairs with
    // C.
    while (l < leftNodes.size && r < rightNodes.size) when {
      leftNodes[l].key == rightNodes[r].key -> pairNodes(leftNodes[l++], rightNodes[r++], "same")
      // On a tie the base step is skipped first.
      lengths[l + 1][r] >= lengths[l][r + 1] -> l++
      else -> r++
    }

    // Continuing the example, the two unmatched A steps pair here as moved. Duplicate keys are
    // paired in order of appearance, because each key keeps a queue.
    val movedCandidates = rightNodes.filter { it.partner == null }.groupBy { it.key }.mapValues { ArrayDeque(it.value) }
    leftNodes.filter { it.partner == null }.forEach { node ->
      movedCandidates[node.key]?.removeFirstOrNull()?.let { pairNodes(node, it, "moved") }
    }

    // Each node gets the count of same-status nodes up to and including it. Unmatched nodes with
    // equal numbers therefore sit in the same gap between matched anchors.
    val leftSameNumber = numberSameNodes(leftNodes)
    val rightSameNumber = numberSameNodes(rightNodes)
    // drop counts list positions while partner.index is assigned to it, so the code treats index
    // as the position in rightNodes. Each search starts after the last changed partner, which
    // keeps changed pairs in order.
    var nextCandidate = 0
    leftNodes.filter { it.partner == null }.forEach { node ->
      val partner = rightNodes.drop(nextCandidate).firstOrNull {
        // For example, "if (count > 10)" and "if (count > 20)" share if and count out of four
        // distinct tokens, which scores 0.5 and pairs them.
        it.partner == null && rightSameNumber[it] == leftSameNumber[node] &&
          it.block.kind == node.block.kind &&
          similarity(node.key, it.key) >= 0.4
      }
      if (partner != null) {
        pairNodes(node, partner, "changed")
        nextCandidate = partner.index + 1
      }
    }

    // Anything still unpaired after the three passes is one-sided.
    leftNodes.filter { it.partner == null }.forEach { it.status = "removed" }
    rightNodes.filter { it.partner == null }.forEach { it.status = "added" }
    // Only LCS pairs are checked, so moved and changed steps are never rewrapped.
    leftNodes.filter { it.status == "same" }.forEach {
      val partner = it.partner!!
      // Parents are compared by identity. Steps where neither side has a parent are never
      // rewrapped; a step that lost its parent is, even when that parent has no partner.
      if ((it.parent != null || partner.parent != null) && (it.parent?.partner !== partner.parent || partner.parent == null)) {
        // Re-pairing the same two nodes only overwrites the status on both sides.
        pairNodes(it, partner, "rewrapped")
      }
    }

    // Head steps take ids 0 to n−1 in order. A paired base step shares its partner's id, and a
    // removed step gets the next free id. With three head steps, one removed base step gets 3 and
    // sorts after all head steps.
    var sharedIndex = 0
    rightNodes.forEach { it.branchIndex = sharedIndex++ }
    leftNodes.forEach { it.branchIndex = it.partner?.branchIndex ?: sharedIndex++ }
  }

  /**
   * For statuses same, removed, same, removed this yields 1, 1, 2, 2. An unmatched node before any
   * same node gets 0.
   */
  private fun numberSameNodes(nodes: List<StepNode>): Map<StepNode, Int> {
    var current = 0
    return nodes.associateWith { node ->
      if (node.status == "same") current++
      current
    }
  }

  /**
   * The pairing is symmetric. A later call overwrites the earlier status, which is how the rewrap
   * pass relabels pairs.
   */
  private fun pairNodes(left: StepNode, right: StepNode, status: String) {
    left.partner = right
    right.partner = left
    left.status = status
    right.status = status
  }

  /** A small token Jaccard score. */
  private fun similarity(leftKey: String, rightKey: String): Double {
    val leftTokens = tokenPattern.findAll(leftKey).map { it.value }.toSet()
    val rightTokens = tokenPattern.findAll(rightKey).map { it.value }.toSet()
    // Two empty keys count as identical. If only one is empty, the union is non-empty and the
    // score is 0.
    if (leftTokens.isEmpty() && rightTokens.isEmpty()) return 1.0
    return leftTokens.intersect(rightTokens).size.toDouble() / leftTokens.union(rightTokens).size
  }
  /**
   * Anchors are paired base steps in base order, plus a null that flushes the tails. For base A X
   * B and head A Y B, the rows are (A,A), base-only X, head-only Y, (B,B). Moved steps are not
   * anchors, so each appears as a one-sided row. Anchor partners rise in head order, as the LCS
   * walk and the nextCandidate search keep them.
   */
  private fun buildRows(leftNodes: List<StepNode>, rightNodes: List<StepNode>): List<DeltaRow> {
    val rows = mutableListOf<DeltaRow>()
    var leftPosition = 0
    var rightPosition = 0
    val anchors = leftNodes.filter { it.status == "same" || it.status == "rewrapped" || it.status == "changed" } + listOf(null)
    for (anchor in anchors) {
      val leftEnd = anchor?.index ?: leftNodes.size
      val rightEnd = anchor?.partner?.index ?: rightNodes.size
      while (leftPosition < leftEnd) rows.add(DeltaRow(leftNodes[leftPosition++].branchIndex))
      while (rightPosition < rightEnd) rows.add(DeltaRow(head = rightNodes[rightPosition++].branchIndex))
      if (anchor != null) {
        rows.add(DeltaRow(anchor.branchIndex, anchor.branchIndex))
        leftPosition++
        rightPosition++
      }
    }
    return rows
  }

  /** One exit rule per head exit, per base exit without a matching head exit, and for falling off the end. */
  private fun buildExits(left: FlowGraph, right: FlowGraph): List<DeltaExit> {
    // Route lists hold branchIndex ids, so calls are the labels of blocks whose id is on the
    // route.
    fun collectCalls(graph: FlowGraph, ids: List<Int>): Set<String> =
      graph.nonEntryBlocks().filter { it.branchIndex in ids }.flatMap { it.labels }.toSet()

    val rules = mutableListOf<DeltaExit>()
    // A route is computed only for a side flagged as having this exit. Notes are written only when
    // both sides have one, so one-sided exits carry no call notes.
    fun addExit(baseExit: StepNode?, headExit: StepNode?, label: String, step: Int, baseAdded: Boolean, headAdded: Boolean) {
      val baseRoute = if (baseAdded) left.exitPathFrom(baseExit) else null
      val headRoute = if (headAdded) right.exitPathFrom(headExit) else null
      val notes = mutableListOf<String>()
      if (baseRoute != null && headRoute != null) {
        val baseReached = collectCalls(left, baseRoute.reached)
        // Calls that always run are removed from the maybe set, so each call is in at most one set
        // per side. For example, save in baseReached and headMaybe produces the "only on some
        // paths" note.
        val baseMaybe = collectCalls(left, baseRoute.maybe) - baseReached
        val headReached = collectCalls(right, headRoute.reached)
        val headMaybe = collectCalls(right, headRoute.maybe) - headReached
        (headReached - baseReached - baseMaybe).forEach { notes.add("`$it` now runs before this exit. In the base it did not.") }
        (baseReached - headReached - headMaybe).forEach { notes.add("`$it` no longer runs before this exit.") }
        (headMaybe - baseReached - baseMaybe).forEach { notes.add("`$it` may now run before this exit, on some paths.") }
        (baseReached intersect headMaybe).forEach { notes.add("`$it` always ran before this exit. Now it runs only on some paths.") }
        (baseMaybe intersect headReached).forEach { notes.add("`$it` ran before this exit only on some paths. Now it always does.") }
      }
      rules.add(DeltaExit(step, label, baseRoute, headRoute, notes))
    }

    // Every head exit gets a rule. A base route is attached only when its partner is also an exit.
    right.nonEntryBlocks().filter(StepNode::isExit).forEach { exit ->
      val baseExit = exit.partner?.takeIf(StepNode::isExit)
      addExit(baseExit, exit, exit.exitLabel, exit.branchIndex, exit.partner?.isExit() ?: false, true)
    }
    // Base exits with no partner, or whose partner is not an exit, get base-only rules. Together
    // with the head loop, each exit appears once.
    left.nonEntryBlocks().filter { it.isExit() && it.partner?.isExit() != true }.forEach { exit ->
      addExit(exit, null, exit.exitLabel, exit.branchIndex, true, false)
    }
    // Step -1 marks falling off the end, and each side's route is added only if that side falls
    // through.
    if (left.fallsThrough() || right.fallsThrough()) {
      addExit(null, null, "End of the function", -1, left.fallsThrough(), right.fallsThrough())
    }
    return rules
  }

  private fun buildFindings(left: FlowGraph?, right: FlowGraph?, exits: List<DeltaExit>): List<ReviewFinding> {
    val result = mutableListOf<ReviewFinding>()
    val leftNodes = left?.nonEntryBlocks().orEmpty()
    val rightNodes = right?.nonEntryBlocks().orEmpty()

    exits.forEach { exit ->
      val headLine = exit.head?.line
      val lowerLabel = exit.label.replaceFirstChar { it.lowercase() }
      // The subject is the text between the first two backticks. For the note "`save` no longer
      // runs before this exit." and the label "Return null", the title is "save no longer runs
      // before return null".
      exit.differences.forEach { note ->
        val subject = note.substringAfter('`').substringBefore('`')
        // The checks match the exact wording from buildExits. "Now it always does" uses a capital
        // N and matches no earlier case, so it falls to else.
        val summary = when {
          "now runs before" in note -> "$subject now runs before $lowerLabel"
          "no longer runs" in note -> "$subject no longer runs before $lowerLabel"
          "may now run" in note -> "$subject may now run before $lowerLabel"
          "always ran" in note -> "$subject is now conditional before $lowerLabel"
          else -> "$subject now always runs before $lowerLabel"
        }
        result.add(ReviewFinding("exit", summary, "Before $lowerLabel: $note", exit.base?.line, headLine))
      }
    }

    if (left != null && right != null) {
      // A missing base route means the base had no matching exit. Fall-through rules are left out,
      // since their step is -1.
      exits.filter { it.step != -1 && it.base == null }.forEach {
        result.add(ReviewFinding("failure", "New exit: ${it.label}", "The head can leave the function at ${it.label}. The base had no such exit.", null, it.head?.line))
      }
      exits.filter { it.step != -1 && it.head == null }.forEach {
        result.add(ReviewFinding("failure", "Removed exit: ${it.label}", "The base could leave the function at ${it.label}. The head no longer does.", it.base?.line, null))
      }
    }

    // For a rewrapped step with no head parent, the rewrap rule requires the base step to have a
    // parent, so the !! on baseNode.parent holds.
    rightNodes.filter { it.status == "rewrapped" }.forEach { node ->
      val baseNode = node.partner!!
      val parent = node.parent
      val summary = if (parent != null) "${node.block.title} is now inside ${parent.block.title}" else "${node.block.title} is no longer inside ${baseNode.parent!!.block.title}"
      val detail = if (parent != null) "${describeNode(node)} now runs only inside ${describeNode(parent)}."
                   else "${describeNode(node)} used to run only inside ${describeNode(baseNode.parent!!)}. Now it runs without that guard."
      result.add(ReviewFinding("guard", summary, detail, baseNode.startLine, node.startLine))
    }

    // Moved steps are measured against paired steps that kept their order.
    val assigned = rightNodes.filter { it.partner != null && it.status != "moved" }
    rightNodes.filter { it.status == "moved" }.forEach { node ->
      val baseNode = node.partner!!
      // For base A B C and head B A C, head A finds no later step that was earlier in the base. B
      // comes before it in the head but came after it in the base, so the result is "A now runs
      // after B".
      val runsAfter = assigned.firstOrNull { it.index > node.index && it.partner!!.index < baseNode.index }
      val runsBefore = assigned.lastOrNull { it.index < node.index && it.partner!!.index > baseNode.index }
      val summary: String
      val detail: String
      if (runsAfter != null) {
        summary = "${node.block.title} now runs before ${runsAfter.block.title}"
        detail = "${describeNode(node)} moved up: it used to run after ${describeNode(runsAfter)}, and now runs before it."
      } else if (runsBefore != null) {
        summary = "${node.block.title} now runs after ${runsBefore.block.title}"
        detail = "${describeNode(node)} moved down: it used to run before ${describeNode(runsBefore)}, and now runs after it."
      } else {
        summary = "${node.block.title} moved"
        detail = "${describeNode(node)} is at a different place in the function."
      }
      result.add(ReviewFinding("order", summary, detail, baseNode.startLine, node.startLine))
    }

    // Only branch and loop steps report condition edits. Changed pairs always share a kind, so
    // both sides are conditions.
    rightNodes.filter { it.status == "changed" && (it.block.kind == "branch" || it.block.kind == "loop") }.forEach { node ->
      val baseNode = node.partner!!
      result.add(ReviewFinding("condition", "Condition changed: ${node.block.title}", "${describeNode(baseNode)} became ${describeNode(node)}.", baseNode.startLine, node.startLine))
    }

    if (left != null && right != null) {
      // Calls are compared as sets across the whole function, so a call that moves between blocks
      // gives no finding. The reported line is the first block that holds the call.
      val baseCalls = leftNodes.flatMap { it.labels }.toSet()
      val headCalls = rightNodes.flatMap { it.labels }.toSet()
      (headCalls - baseCalls).forEach { call ->
        val node = rightNodes.first { call in it.labels }
        result.add(ReviewFinding("calls", "Now calls $call", "The head calls `$call`. The base did not.", null, node.startLine))
      }
      (baseCalls - headCalls).forEach { call ->
        val node = leftNodes.first { call in it.labels }
        result.add(ReviewFinding("calls", "No longer calls $call", "The base called `$call`. The head does not.", node.startLine, null))
      }
      rightNodes.filter { it.status == "added" && it.block.kind == "branch" && !it.isExit() }.forEach {
        result.add(ReviewFinding("condition", "New condition: ${it.block.title}", "The head adds the check ${describeNode(it)}.", null, it.startLine))
      }
      leftNodes.filter { it.status == "removed" && it.block.kind == "branch" && !it.isExit() }.forEach {
        result.add(ReviewFinding("condition", "Removed condition: ${it.block.title}", "The base checked ${describeNode(it)}. The head does not.", it.startLine, null))
      }
    }
    // Duplicate titles keep their first finding. The cap of 14 drops later categories first:
    // calls, then new and removed conditions.
    return result.distinctBy { it.title }.take(14)
  }

  /**
   * Trailing braces, spaces and colons are trimmed before the 70-character cut, so "if (ready) {"
   * becomes `if (ready)`.
   */
  private fun describeNode(node: StepNode) =
    "`" + node.block.text.trimEnd('{', ' ', ':').take(70) + "`"
}
