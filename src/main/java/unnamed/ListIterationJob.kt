/*
 * A two-argument suspend lambda that walks sourceList and returns its running result, initially
 * the lambda argument, when the list ends. An empty list therefore returns the argument unchanged.
 * A non-null element stops the walk through Failures.fail() and a null return. A null element
 * leads to a throwing call after label 1 is saved. On resume with true, a SuspendStub is appended
 * to resultList before the next such call.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "UNCHECKED_CAST")

package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

internal class ListIterationJob(
    @JvmField val sourceList: List<*>,
    @JvmField val resultList: ArrayList<Any?>,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<Any?, Continuation<*>, Any?> {

    @JvmField
    var iterator: Iterator<*>? = null

    @JvmField
    var savedResult: Any? = null

    @JvmField
    var label = 0

    /**
     * Holds the lambda argument until label 0 reads it, then holds the result list across
     * suspensions.
     */
    @JvmField
    var collected: Any? = null

    override fun invoke(p1: Any?, completion: Continuation<*>): Any? =
        (create(p1, completion) as ListIterationJob).invokeSuspend(Result.success(Unit))

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val job = ListIterationJob(sourceList, resultList, completion as Continuation<Any?>)
        job.collected = value
        return job
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        var accumulated: Any?
        val iter: Iterator<*>
        val target: MutableList<Any?>
        when (label) {
            0 -> {
                result.getOrThrow()
                accumulated = collected
                iter = sourceList.iterator()
                target = resultList
            }
            1 -> {
                iter = iterator!!
                target = collected as MutableList<Any?>
                val flag = result.getOrThrow()
                if (flag as Boolean) {
                    target.add(SuspendStub(1, null))
                    collected = target
                    iterator = iter
                    savedResult = null
                    label = 2
                    // the suspending call made here always has a null target
                    throw NullPointerException()
                }
                // A false flag adds nothing and continues with the result saved before suspending.
                accumulated = savedResult
            }
            2 -> {
                iter = iterator!!
                target = collected as MutableList<Any?>
                accumulated = result.getOrThrow()
            }
            else -> error("call to 'resume' before 'invoke' with coroutine")
        }
        if (!iter.hasNext()) {
            return accumulated
        }
        if (iter.next() != null) {
            Failures.fail()
            return null
        }
        // Only a null element reaches here. The iterator, list and running result are saved under
        // label 1 so a resume can continue the walk.
        collected = target
        iterator = iter
        savedResult = accumulated
        label = 1
        throw NullPointerException()
    }
}
