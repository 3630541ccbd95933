package app.review

import com.c0x12c.client.response.DeltaExit
import com.c0x12c.client.response.DeltaRow
import com.c0x12c.client.response.DeltaStep
import com.c0x12c.client.response.ReviewFinding

/** Step, row and exit deltas together with their review findings. */
class DeltaReport(
    val steps: List<DeltaStep>,
    val rows: List<DeltaRow>,
    val exits: List<DeltaExit>,
    val findings: List<ReviewFinding>,
) {
    /** True when any step has a status other than "same". */
    val hasChanges: Boolean get() = steps.any { it.status != "same" }
}
