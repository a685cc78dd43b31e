/*
 * Holds one value that many suspended collectors follow, storing null as the StateSymbols.NULL
 * sentinel. updateState swaps the value under the object's lock. It then walks the waiters outside
 * the lock, marking idle slots PENDING and resuming parked collectors. acquire claims a slot,
 * emits each changed value and parks between updates. generation and the waiter fields are read
 * and written only inside synchronized(this).
 */
package unnamed

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.suspendCancellableCoroutine

internal class ConflatedState(value: Any?) : CollectableFlow, StateFlowLike, FlowCollector<Any?> {

    /**
     * Even when idle and odd while a writer is notifying slots. A writer that arrives
     * mid-notification adds 2, so the notifier sees a changed count and loops.
     */
    @JvmField
    var generation: Int = 0

    @Volatile
    private var `_state$volatile`: Any? = value ?: StateSymbols.NULL

    companion object {
        @JvmField
        val STATE_UPDATER: AtomicReferenceFieldUpdater<ConflatedState, Any> = AtomicReferenceFieldUpdater.newUpdater(
            ConflatedState::class.java, Any::class.java, "_state\$volatile"
        )
    }

    /**
     * Slot state: null means free, NONE an idle collector, PENDING an update not yet seen, and
     * anything else a parked collector's continuation. The array starts at 2 entries and doubles.
     */
    @JvmField
    var waiters: Array<Slot?>? = null

    @JvmField
    var waiterCount: Int = 0

    @JvmField
    var waiterIndex: Int = 0

    /**
     * A null expect maps to NULL here, so it matches only a null value. A null expect passed
     * straight to updateState, as emit does, writes unconditionally.
     */
    fun compareAndSet(expect: Any?, update: Any?): Boolean = updateState(
        expect ?: StateSymbols.NULL,
        update ?: StateSymbols.NULL
    )

    fun getValue(): Any? {
        val value = STATE_UPDATER.get(this)
        return if (value === StateSymbols.NULL) null else value
    }

    @Suppress("UNCHECKED_CAST")
    fun updateState(expect: Any?, update: Any?): Boolean {
        var arr: Array<Slot?>?
        var currentG: Int
        synchronized(this) {
            val currentState = STATE_UPDATER.get(this)
            if (expect != null && !SlotSymbols.areEqual(currentState, expect)) {
                return false
            }
            if (SlotSymbols.areEqual(currentState, update)) {
                return true
            }

            STATE_UPDATER.set(this, update)
            val g: Int = generation
            // an odd generation means another caller is already notifying the slots
            if ((g and 1) != 0) {
                generation = g + 2
                return true
            }

            currentG = g + 1
            generation = currentG
            arr = waiters
        }

        while (true) {
            val slots = arr
            if (slots != null) {
                for (element in slots) {
                    if (element != null) {
                        val state = element.state
                        pending@ while (true) {
                            val curr = state.get() ?: break
                            if (curr === SlotSymbols.PENDING) break

                            if (curr === SlotSymbols.NONE) {
                                do {
                                    if (state.compareAndSet(curr, SlotSymbols.PENDING)) break@pending
                                } while (state.get() === curr)
                                continue
                            }

                            // any other value is a collector waiting for the next update
                            do {
                                if (state.compareAndSet(curr, SlotSymbols.NONE)) {
                                    (curr as CancellableContinuation<Unit>).resumeWith(Result.success(Unit))
                                    break@pending
                                }
                            } while (state.get() === curr)
                        }
                    }
                }
            }

            // Example: this writer set generation 1 and another raised it to 3. Since 3 != 1, the
            // slots are walked again with currentG 3. On the next pass the count matches and
            // generation becomes 4.
            synchronized(this) {
                val g: Int = generation
                if (g == currentG) {
                    generation = currentG + 1
                    return true
                }
                arr = waiters
                currentG = g
            }
        }
    }

    override suspend fun emit(value: Any?) {
        updateState(null, value ?: StateSymbols.NULL)
    }

    /**
     * Never returns normally; it ends only by an exception, after which finally releases the slot.
     */
    @OptIn(InternalCoroutinesApi::class)
    override suspend fun acquire(collector: FlowCollector<Any?>): Nothing {
        val slot: Slot = synchronized(this) {
            // Growing first keeps waiterCount below size, so a slot with null state exists and the
            // circular search ends.
            var r: Array<Slot?> = waiters ?: arrayOfNulls<Slot>(2).also { waiters = it }
            if (waiterCount >= r.size) {
                r = r.copyOf(r.size * 2)
                waiters = r
            }
            var i: Int = waiterIndex
            var candidate: Slot
            do {
                var found = r[i]
                if (found == null) {
                    found = Slot()
                    r[i] = found
                }
                candidate = found
                i++
                if (i >= r.size) i = 0
            } while (candidate.state.get() != null)
            candidate.state.set(SlotSymbols.NONE)
            waiterIndex = i
            waiterCount++
            candidate
        }

        try {
            val job = coroutineContext[Job]
            var prev: Any? = null
            while (true) {
                val s = STATE_UPDATER.get(this)
                if (job != null && !job.isActive) {
                    throw job.getCancellationException()
                }
                // The stored state is never null, so prev is null only before the first emission.
                // A collector that falls behind sees only the latest value.
                if (prev == null || prev != s) {
                    prev = s
                    collector.emit(if (s === StateSymbols.NULL) null else s)
                }

                val a = slot.state
                // A PENDING mark means an update arrived since the last read, so the loop rereads
                // instead of suspending.
                val old = a.getAndSet(SlotSymbols.NONE)
                if (old !== SlotSymbols.PENDING) {
                    // wait until an update marks this slot again
                    suspendCancellableCoroutine<Unit> { cont ->
                        while (!a.compareAndSet(SlotSymbols.NONE, cont)) {
                            // A writer changed the slot from NONE before the continuation was
                            // stored, so resume at once rather than miss that update.
                            if (a.get() !== SlotSymbols.NONE) {
                                cont.resumeWith(Result.success(Unit))
                                break
                            }
                        }
                    }
                }
            }
        } finally {
            synchronized(this) {
                if (--waiterCount == 0) {
                    waiterIndex = 0
                }
                // Null state frees the slot for later acquire calls.
                slot.state.set(null)
            }
        }
    }
}
