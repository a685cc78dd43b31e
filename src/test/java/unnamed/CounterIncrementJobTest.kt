/*
 * Runs CounterIncrementJob against one Owner and checks three things: the ids the jobs take, what
 * they send to the channel, and which Events reach the bus and when.
 */
package unnamed

import com.google.common.eventbus.Subscribe
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class CounterIncrementJobTest {

    /**
     * Records every Event posted on the owner's bus.
     */
    internal class Posted {
        val events = ArrayList<Event>()

        @Subscribe
        fun on(event: Event) {
            events.add(event)
        }
    }

    /**
     * Casts the job to a suspend function and calls it with a SendTarget that wraps channel.
     */
    private suspend fun run(holder: Holder, owner: Owner, payload: Any?, notify: Boolean, channel: Channel<Any?>) =
        (CounterIncrementJob(holder, owner, payload, notify, null) as suspend (Any?) -> Any?)(SendTarget(channel))

    @Test
    fun jobsTakeSharedIdsSendAndPost() = runBlocking {
        val owner = Owner()
        val posted = Posted().also { owner.events.register(it) }
        val channel = Channel<Any?>(Channel.UNLIMITED)
        val first = Holder()
        val second = Holder()
        // Ids come from the owner's shared counter, so the first job gets 1 and the second gets 2.
        run(first, owner, "a", true, channel)
        run(second, owner, "b", false, channel)
        assertEquals(1, first.value)
        assertEquals(2, second.value)
        assertEquals("a", channel.receive())
        assertEquals("b", channel.receive())
        // Only the job with notify true posts. Its Event carries the payload, the payload's
        // hashCode and id 1.
        assertEquals(listOf(Event("a", "a".hashCode(), 1)), posted.events)

        // A rendezvous channel holds the send until the receiver takes the value. The receiver's
        // snapshot of the event count shows whether the job posted before that point.
        val rendezvous = Channel<Any?>()
        val receiver = async { rendezvous.receive() to posted.events.size }
        run(Holder(), owner, null, true, rendezvous)
        val (received, postedAtReceive) = receiver.await()
        assertNull(received)
        // Only the earlier Event existed when the null arrived, so this job posts after its send.
        assertEquals(1, postedAtReceive)
        // A null payload gives hash 0, and the id continues at 3.
        assertEquals(Event(null, 0, 3), posted.events.last())
    }
}
