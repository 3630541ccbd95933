package app.review

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers

/** The dispatchers that the diff engine runs on. */
object DiffDispatchers {
    /** The dispatcher the parse step fans out on: one worker per core. */
    fun context(): CoroutineContext = Dispatchers.Default
}
