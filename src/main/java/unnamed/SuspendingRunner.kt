/*
 * A FlowCollector whose emit behaviour is chosen by kind. The primary constructor is private, so
 * kind is always 0, 1 or 2. Kind 0 drops values until the predicate first rejects one. Kind 1
 * resolves each Source through a Transform and combines it with the context argument into a
 * Double. Kind 2 forwards values downstream under the stored context.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.flow.FlowCollector

internal class SuspendingRunner private constructor(
    @JvmField val kind: Int,
    @JvmField val flow: Any?,
    @JvmField val source: Any,
    @JvmField val operation: Any
) : FlowCollector<Any?> {

    /**
     * For kind 2, flow holds the context's thread-context elements and operation holds a
     * SharedChannel wrapping the downstream collector.
     */
    constructor(flow: FlowCollector<Any?>, context: CoroutineContext) :
        this(2, CoroutineUtils.threadContextElements(context), context, SharedChannel(flow, null, 7))

    constructor(gate: Gate, flow: FlowCollector<Any?>, predicate: ValuePredicate) :
        this(0, flow, gate, predicate)

    constructor(flow: FlowCollector<Any?>, transform: Transform, context: ValueContext) :
        this(1, flow, transform, context)

    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: Any?) {
        when (kind) {
            // The open flag lives on the Gate, so it persists across emits and is shared with
            // anything else holding that Gate.
            0 -> {
                val gate = source as Gate
                val fl = flow as FlowCollector<Any?>
                if (gate.open) {
                    fl.emit(value)
                } else {
                    // once the predicate fails, every later value passes straight through
                    if (!(operation as ValuePredicate).test(value)) {
                        gate.open = true
                        fl.emit(value)
                    }
                }
            }

            1 -> {
                val d = Combiner.combine(
                    (value as Source).resolve(source as Transform),
                    (operation as ValueContext).argument
                ) as Double
                (flow as FlowCollector<Any?>).emit(d)
            }

            else -> suspendCoroutineUninterceptedOrReturn<Unit> { cont ->
                val result = CoroutineSupport.withContextUndispatched(
                    source as CoroutineContext, value, flow, operation as SharedChannel, cont
                )
                // Returning COROUTINE_SUSPENDED makes the caller suspend until cont resumes;
                // otherwise the emission finished synchronously and Unit is returned.
                if (result === COROUTINE_SUSPENDED) result else Unit
            }
        }
    }
}
