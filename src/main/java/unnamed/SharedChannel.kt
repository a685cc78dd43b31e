@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "UNCHECKED_CAST")

package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.flow.FlowCollector

/**
 * Suspend lambda that SuspendingRunner's kind 2 runs under another context: called with a value,
 * it emits that value to downstream. kind 7, the one block written, is kept for its copies.
 */
internal class SharedChannel(
    @JvmField val downstream: FlowCollector<Any?>,
    completion: Continuation<Any?>?,
    @JvmField val kind: Int
) : SuspendLambda(2, completion), Function2<Any?, Continuation<*>, Any?> {

    @JvmField
    var value: Any? = null

    @JvmField
    var label = 0

    /**
     * Each call runs on a fresh copy from create, so this instance's value and label are never
     * changed.
     */
    override fun invoke(p1: Any?, completion: Continuation<*>): Any? =
        (create(p1, completion) as SharedChannel).invokeSuspend(Result.success(Unit))

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        // The copy keeps downstream and kind, and the caller's completion is resumed when the copy
        // finishes after suspending.
        val block = SharedChannel(downstream, completion as Continuation<Any?>, kind)
        block.value = value
        return block
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (label) {
            0 -> {
                // Rethrows if the coroutine was started with a failure.
                result.getOrThrow()
                // label is set before the emit, so an emit that suspends resumes in branch 1.
                label = 1
                val emit: suspend Any?.() -> Unit = downstream::emit
                // Passing this as the continuation makes a resumed emit re-enter invokeSuspend
                // with label 1.
                if (emit.startCoroutineUninterceptedOrReturn(value, this) === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
            }
            // Rethrows a failure that the suspended emit resumed with.
            1 -> result.getOrThrow()
            else -> error("call to 'resume' before 'invoke' with coroutine")
        }
        // Reached when the emit completed at once or after it resumed.
        return Unit
    }
}
