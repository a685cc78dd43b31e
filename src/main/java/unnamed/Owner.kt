package unnamed

import com.google.common.eventbus.EventBus
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.channels.SendChannel

/** Owns the id source shared by its jobs and the bus their events are posted on. */
internal class Owner {
    @JvmField
    val events: EventBus = EventBus()

    /**
     * One id source per owner, so ids start at 1 for each owner and rise across all its jobs.
     */
    private val ids = IdSource()

    fun idSource(): IdSource = ids
}

internal class IdSource {
    @JvmField
    val state: IdState = IdState()
}

internal class IdState {
    /** The last id handed out: the first job on a new owner gets 1. */
    @JvmField
    val counter: AtomicInteger = AtomicInteger()
}

/**
 * Receives the id that a job takes.
 */
internal class Holder(@JvmField var value: Int = 0)

/** Posted by a CounterIncrementJob: its payload, the payload's hashCode (0 for null) and its id. */
internal data class Event(val payload: Any?, val hash: Int, val id: Int)

/** Hands values on to a channel that the caller owns. */
internal class SendTarget(@JvmField val channel: SendChannel<Any?>) {

    /**
     * Runs the channel's send with continuation as its own. A send that suspends returns
     * COROUTINE_SUSPENDED and resumes continuation once it completes.
     */
    fun send(value: Any?, continuation: Continuation<Any?>): Any? {
        // The bound reference becomes a suspend extension, so the value is passed as its receiver.
        val send: suspend Any?.() -> Unit = channel::send
        // Starts send on the calling thread without dispatch; the continuation's context is the
        // one send runs in.
        return send.startCoroutineUninterceptedOrReturn(value, continuation)
    }
}
