package app.review

import java.time.Duration

/** Settings of the review service. */
object ReviewConfig {
    /** How long a working-tree change list stays fresh while the head and timestamp stay the same. */
    fun freshWindow(): Duration = Duration.ofSeconds(3)
}
