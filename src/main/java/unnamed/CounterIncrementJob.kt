/*
 * A two-argument suspend lambda that takes a SendTarget and increments the counter reached through
 * owner.idSource(). It stores the new count in counter, sends payload to the target and, when
 * notify is set, posts an Event. invokeSuspend is a label-driven state machine, and label 2 is
 * where it resumes after a suspended send.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "UNCHECKED_CAST")

package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

internal class CounterIncrementJob(
    @JvmField val counter: Holder,
    @JvmField val owner: Owner,
    @JvmField val payload: Any?,
    @JvmField val notify: Boolean,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<Any?, Continuation<*>, Any?> {

    @JvmField
    var savedCounter: Holder? = null

    @JvmField
    var collector: Any? = null

    @JvmField
    var label = 0

    /**
     * Each call builds a fresh job through create, so every invocation has its own label and
     * fields.
     */
    override fun invoke(p1: Any?, completion: Continuation<*>): Any? =
        (create(p1 as SendTarget, completion) as CounterIncrementJob).invokeSuspend(Result.success(Unit))

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val job = CounterIncrementJob(counter, owner, payload, notify, completion as Continuation<Any?>)
        job.collector = value
        return job
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        run {
            val target: Holder
            val emitter: SendTarget
            val next: Any?
            when (label) {
                0 -> {
                    result.getOrThrow()
                    emitter = collector as SendTarget
                    savedCounter = counter
                    label = 1
                    next = owner.idSource().state.counter.incrementAndGet()
                    target = counter
                }
                1 -> {
                    target = savedCounter!!
                    emitter = collector as SendTarget
                    next = result.getOrThrow()
                }
                2 -> {
                    result.getOrThrow()
                    return@run
                }

                else -> error("call to 'resume' before 'invoke' with coroutine")
            }
            target.value = (next as Number).toInt()
            // The references are dropped before send, so the job holds neither while suspended.
            collector = null
            savedCounter = null
            label = 2
            if (emitter.send(payload, this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
        }

        // Reached directly or on resume at label 2. The Event carries the payload, its hash code
        // (0 for a null payload) and the stored count.
        if (notify) owner.events.post(Event(payload, payload?.hashCode() ?: 0, counter.value))
        return Unit
    }
}
