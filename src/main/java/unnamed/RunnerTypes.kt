@file:Suppress("UNCHECKED_CAST")

package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

/** Kind 0's gate: closed at first, open for good once a value fails the predicate. */
internal class Gate {
    @JvmField
    var open: Boolean = false
}

internal fun interface ValuePredicate {
    fun test(value: Any?): Boolean
}

internal fun interface Transform {
    fun apply(value: Any?): Any?
}

/** Holds a value that resolve gives through a transform. */
internal class Source(@JvmField val value: Any?) {
    fun resolve(transform: Transform): Any? = transform.apply(value)
}

internal class ValueContext(@JvmField val argument: Any?)

internal object Combiner {
    /** Two numbers give their product as a Double; anything else gives value unchanged. */
    @JvmStatic
    fun combine(value: Any?, argument: Any?): Any? =
        if (value is Number && argument is Number) value.toDouble() * argument.toDouble() else value
}

internal object CoroutineUtils {
    /** The ThreadContextElement entries of context, in its order. */
    @JvmStatic
    fun threadContextElements(context: CoroutineContext): List<ThreadContextElement<Any?>> =
        context.fold(ArrayList()) { list, element ->
            if (element is ThreadContextElement<*>) list.add(element as ThreadContextElement<Any?>)
            list
        }
}

internal object CoroutineSupport {
    /**
     * Starts block(value) at once on this thread with a continuation whose context is context,
     * each element's thread context updated before and restored after. Returns
     * COROUTINE_SUSPENDED when the block suspends, and continuation is resumed when it ends;
     * otherwise the block's result.
     */
    @JvmStatic
    fun withContextUndispatched(
        context: CoroutineContext,
        value: Any?,
        elements: Any?,
        block: SharedChannel,
        continuation: Continuation<Unit>
    ): Any? {
        val list = elements as List<ThreadContextElement<Any?>>
        // saved[i] is the old thread state for list[i], so both lists must stay index-aligned for
        // the restore.
        val saved = list.map { it.updateThreadContext(context) }
        try {
            // it.map {} turns the block's result into Unit and keeps any failure for the Unit
            // continuation.
            return block(value, Continuation<Any?>(context) { continuation.resumeWith(it.map {}) })
        } finally {
            // Runs in reverse, like a stack, both on return and on throw, including when the block
            // returns COROUTINE_SUSPENDED.
            for (i in list.indices.reversed()) list[i].restoreThreadContext(context, saved[i])
        }
    }
}
