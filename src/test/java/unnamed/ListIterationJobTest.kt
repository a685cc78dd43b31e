/*
 * Checks what ListIterationJob returns for small lists, and that SuspendStub ends in a
 * NullPointerException.
 */
package unnamed

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class ListIterationJobTest {

    private fun walk(list: List<*>): Any? =
        runBlocking { (ListIterationJob(list, ArrayList(), null) as suspend (Any?) -> Any?)("start") }

    @Test
    fun walksTheListWithTheAccumulatedValue() {
        // An empty list gives back the starting value unchanged.
        assertEquals("start", walk(emptyList<Any>()))
        val failures = Failures.count.get()
        // A one-element list gives null and reports exactly one failure.
        assertNull(walk(listOf(5)))
        assertEquals(failures + 1, Failures.count.get())
        // A null element ends in a NullPointerException.
        assertThrows(NullPointerException::class.java) { walk(listOf(null)) }
    }

    @Test
    fun suspendStubEndsInNullPointerException() {
        assertThrows(NullPointerException::class.java) {
            runBlocking { (SuspendStub(1, null) as suspend () -> Any?)() }
        }
    }
}
