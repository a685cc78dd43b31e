/*
 * Collects small flows through each kind of SuspendingRunner. The tests check which values reach
 * the downstream and under which context it ran.
 */
package unnamed

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.async
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SuspendingRunnerTest {

    /**
     * JUnit Jupiter's default lifecycle makes a new instance for each test, so this list starts
     * empty every time.
     */
    private val out = ArrayList<Any?>()

    @Test
    fun kind0DropsWhileThePredicateHolds() = runBlocking {
        flowOf(3, 4, 1, 5, 2).collect(SuspendingRunner(Gate(), { out.add(it) }, { (it as Int) > 2 }))
        assertEquals(listOf(1, 5, 2), out)
    }

    @Test
    fun kind1MapsEachSourceToADouble() = runBlocking {
        flowOf(Source(2), Source(3)).collect(SuspendingRunner({ out.add(it) }, { (it as Int) + 1 }, ValueContext(0.5)))
        // Source(2) becomes 3 × 0.5 = 1.5, and Source(3) becomes 4 × 0.5 = 2.0.
        assertEquals(listOf(1.5, 2.0), out)
    }

    @Test
    fun kind2EmitsUnderTheOtherContext() = runBlocking {
        val local = ThreadLocal<String>()
        local.set("old")
        // The thread-local must read "in" during each emit and return to "old" afterwards, as the
        // last assert checks.
        val context = CoroutineName("other") + local.asContextElement("in")
        flowOf(1, 2).collect(SuspendingRunner({ out.add(listOf(it, currentCoroutineContext()[CoroutineName], local.get())) }, context))
        assertEquals(listOf(listOf(1, CoroutineName("other"), "in"), listOf(2, CoroutineName("other"), "in")), out)
        assertEquals("old", local.get())
    }

    @Test
    fun kind2DeliversWhenTheDownstreamSuspends() = runBlocking {
        val channel = Channel<Any?>()
        // The receiver is not running yet when collect starts, so each send suspends until it
        // takes the value. Delivery must therefore continue after an emit that suspends.
        val received = async { List(2) { channel.receive() } }
        flowOf(1, 2).collect(SuspendingRunner({ channel.send(it) }, CoroutineName("other")))
        assertEquals(listOf(1, 2), received.await())
    }
}
