/*
 * Checks ConflatedState with several collectors, emits and compareAndSet calls. It then checks
 * slot bookkeeping after the collectors are cancelled, and how a null expect and an equal update
 * are handled.
 */
package unnamed

import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ConflatedStateTest {

    @Test
    fun collectorsSeeEachDistinctValueUntilCancelled() = runBlocking {
        val state = ConflatedState(1)
        val seen = List(3) { ArrayList<Any?>() }
        val collectors = seen.map { list -> launch { state.acquire { list.add(it) } } }
        // Each yield lets the collectors run, so they read every value before the next emit.
        yield()
        state.emit(2)
        yield()
        // A second 2 is an equal update, so no list records it twice.
        state.emit(2)
        yield()
        assertTrue(state.compareAndSet(2, null))
        yield()
        // Fails because the value is already null, so 3 comes only from the emit that follows.
        assertFalse(state.compareAndSet(2, 5))
        state.emit(3)
        yield()
        seen.forEach { assertEquals(listOf(1, 2, null, 3), it) }
        assertEquals(3, state.getValue())
        // The waiters array is larger than the collector count: three collectors give size 4.
        assertEquals(4, state.waiters!!.size)

        collectors.forEach { it.cancelAndJoin() }
        // Cancelled collectors free their slots, so the count drops to 0.
        assertEquals(0, state.waiterCount)
        val again = launch { state.acquire { } }
        yield()
        assertEquals(1, state.waiterCount)
        // The new collector takes one of the three existing slots rather than adding a fourth.
        assertEquals(3, state.waiters!!.count { it != null })
        again.cancelAndJoin()
    }

    @Test
    fun nullExpectMatchesOnlyNullAndAnEqualUpdateWakesNobody() = runBlocking {
        val state = ConflatedState(1)
        // A null expect matches only a null value, so it fails while the value is 1.
        assertFalse(state.compareAndSet(null, 2))
        state.emit(null)
        assertTrue(state.compareAndSet(null, 2))
        assertEquals(2, state.getValue())
        assertTrue(ConflatedState(null).compareAndSet(null, 1))

        val collector = launch { state.acquire { } }
        yield()
        val slot = state.waiters!![0]!!
        // A suspended collector's slot holds a marker other than NONE.
        val waiting = slot.state.get()
        assertNotSame(SlotSymbols.NONE, waiting)
        state.emit(2)
        // Emitting 2 while the value is already 2 leaves the slot untouched, so the collector is
        // not woken.
        assertSame(waiting, slot.state.get())
        state.emit(3)
        // A different value sets the slot back to NONE.
        assertSame(SlotSymbols.NONE, slot.state.get())
        collector.cancelAndJoin()
    }
}
