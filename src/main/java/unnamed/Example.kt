/*
 * Runs each job and runner once on small inputs and prints what comes back. It covers a conflated
 * state with one collector, two counter jobs that share one owner's ids, list walks over an empty
 * and a one-element list, the stub's exception, and three kinds of flow runner.
 */
package unnamed

import com.google.common.eventbus.Subscribe
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield

/** Runs each job once on small input and prints what came back. */
fun main() = runBlocking {
    val state = ConflatedState(1)
    val seen = ArrayList<Any?>()
    val collector = launch { state.acquire { seen.add(it) } }
    // The yield lets the collector start and take the initial 1 before anything is emitted.
    yield()
    // The repeated 2 is an equal update, so the collector is expected to see 1, 2, null, 3, as
    // ConflatedStateTest asserts.
    for (value in listOf(2, 2, null, 3)) {
        state.emit(value)
        yield()
    }
    println("ConflatedState: compareAndSet(3, 4) = ${state.compareAndSet(3, 4)}, value ${state.getValue()}")
    yield()
    collector.cancel()
    println("ConflatedState collector saw $seen")

    val owner = Owner()
    owner.events.register(object {
        @Subscribe
        fun posted(event: Event) {
            println("CounterIncrementJob posted $event")
        }
    })
    // Unlimited capacity keeps each job's send from suspending. Both jobs therefore finish before
    // the two receives read "a" and then "b".
    val channel = Channel<Any?>(Channel.UNLIMITED)
    val first = Holder()
    val second = Holder()
    (CounterIncrementJob(first, owner, "a", true, null) as suspend (Any?) -> Any?)(SendTarget(channel))
    (CounterIncrementJob(second, owner, "b", false, null) as suspend (Any?) -> Any?)(SendTarget(channel))
    // Both jobs take ids from the same owner's counter, so first holds 1 and second 2. Only the
    // first job, with notify true, posts an Event.
    println("CounterIncrementJob ids ${first.value}, ${second.value}, sent ${channel.receive()}, ${channel.receive()}")

    val empty = (ListIterationJob(emptyList<Any>(), ArrayList(), null) as suspend (Any?) -> Any?)("start")
    // The one-element list is expected to give null and add one to Failures.count.
    val five = (ListIterationJob(listOf(5), ArrayList(), null) as suspend (Any?) -> Any?)("start")
    println("ListIterationJob: [] gives $empty, [5] gives $five, failures counted ${Failures.count}")

    try {
        (SuspendStub(1, null) as suspend () -> Any?)()
    } catch (e: NullPointerException) {
        println("SuspendStub ended in $e")
    }

    println("SuspendingRunner kind 0: " + buildList<Any?> {
        // 3 and 4 pass the > 2 predicate and are dropped. 1 fails it and opens the gate for good,
        // so 1, 5 and 2 are all added.
        flowOf(3, 4, 1, 5, 2).collect(SuspendingRunner(Gate(), { add(it) }, { (it as Int) > 2 }))
    })
    println("SuspendingRunner kind 1: " + buildList<Any?> {
        // Each Source resolves through +1 and is then multiplied by 0.5, so Source(2) gives 1.5
        // and Source(3) gives 2.0.
        flowOf(Source(2), Source(3)).collect(SuspendingRunner({ add(it) }, { (it as Int) + 1 }, ValueContext(0.5)))
    })
    println("SuspendingRunner kind 2: " + buildList<Any?> {
        // The emit runs under the given CoroutineName, so each string names "other" rather than
        // the caller's context.
        flowOf(1, 2).collect(SuspendingRunner({ add("$it in ${currentCoroutineContext()[CoroutineName]}") }, CoroutineName("other")))
    })
}
