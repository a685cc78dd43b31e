package unnamed

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.FlowCollector

/** A flow whose collectors stay in acquire until their coroutine is cancelled. */
internal interface CollectableFlow {
    /**
     * Returns Nothing, so acquire can only end by throwing, such as on cancellation.
     */
    suspend fun acquire(collector: FlowCollector<Any?>): Nothing
}

/** Marks a conflated state holder. */
internal interface StateFlowLike

/** One collector's place in ConflatedState: a null state is a free slot. */
internal class Slot {
    @JvmField
    val state: AtomicReference<Any?> = AtomicReference(null)
}

internal object StateSymbols {
    /** Stands for a null value. */
    @JvmField
    val NULL = Any()
}

internal object SlotSymbols {
    /** An idle slot. */
    @JvmField
    val NONE = Any()

    /** A slot with an update its collector has not read yet. */
    @JvmField
    val PENDING = Any()

    /**
     * Compares with equals, not identity; null equals only null.
     */
    @JvmStatic
    fun areEqual(a: Any?, b: Any?): Boolean = a == b
}
