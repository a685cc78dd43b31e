package unnamed

import java.util.concurrent.atomic.AtomicInteger

/** Counts the failures that jobs report. */
internal object Failures {
    @JvmField
    val count: AtomicInteger = AtomicInteger()

    /**
     * The count is process-wide, so callers compare against a value read beforehand.
     */
    @JvmStatic
    fun fail() {
        count.incrementAndGet()
    }
}
