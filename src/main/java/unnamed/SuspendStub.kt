/*
 * A one-argument suspend lambda with two labels. Label 0 sets label 1 and makes a call that
 * throws. Label 1 rethrows a failed resume result or returns Unit.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "UNCHECKED_CAST")

package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

internal class SuspendStub(arity: Int, completion: Continuation<Any?>?) : SuspendLambda(arity, completion),
    Function1<Continuation<*>, Any?> {

    @JvmField
    var label = 0

    /**
     * Runs a fresh stub on the given completion, discards its result and returns Unit; exceptions
     * from invokeSuspend still propagate.
     */
    override fun invoke(completion: Continuation<*>): Any {
        SuspendStub(1, completion as Continuation<Any?>).invokeSuspend(Result.success(Unit))
        return Unit
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (label) {
            0 -> {
                result.getOrThrow()
                label = 1
                // the suspending call made here always has a null target
                throw NullPointerException()
            }
            1 -> {
                result.getOrThrow()
                return Unit
            }
            else -> error("call to 'resume' before 'invoke' with coroutine")
        }
    }
}
