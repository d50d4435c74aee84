/*
 * Checks CommandRunner.run, which returns a flow of a program's output, and the string helper that
 * splits a command into arguments. The tests compare collected items for line-by-line and
 * whole-output modes, for escaped spaces and for merged stderr. Others check that cancelling the
 * collection stops the program, and that a failed start is logged. Log output is checked by
 * capturing stderr with captureErr.
 */
package mobiletest.commandrunner

import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.jupiter.api.Timeout
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull

class CommandRunnerTest {
    /**
     * Swaps System.err for an autoflushing buffer, runs the block to completion, and returns its
     * result together with everything logged meanwhile.
     */
    private fun <T> captureErr(block: suspend () -> T): Pair<T, String> {
        val err = System.err
        val buffer = ByteArrayOutputStream()
        System.setErr(PrintStream(buffer, true))
        try {
            // The left side of `to` is evaluated first, so the buffer is read only after the block
            // has finished.
            return runBlocking { block() } to buffer.toString()
        } finally {
            // Restores the real stderr even when the block throws, so later tests still log
            // normally.
            System.setErr(err)
        }
    }

    @Test
    fun `line by line emits every line in order`() = runBlocking {
        assertEquals((1..100000).map { "$it" }, CommandRunner.run("seq 1 100000").toList())
    }

    @Test
    fun `whole output is one item`() = runBlocking {
        assertEquals(listOf("1\n2\n3"), CommandRunner.run("seq 1 3", lineByLine = false).toList())
    }

    @Test
    fun `escaped space stays inside one argument`() = runBlocking {
        assertEquals(listOf("[a b]", "[c]"), CommandRunner.run("printf [%s]\\n a\\ b c").toList())
    }

    @Test
    fun `stderr is merged into the items`() = runBlocking {
        // The escaped spaces keep the whole script as one argument to sh, so both echoes run in
        // one shell.
        assertEquals(listOf("out", "err"), CommandRunner.run("sh -c echo\\ out;echo\\ err>&2").toList())
    }

    @Test
    @Timeout(8, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    fun `cancelling the collection stops the program and is not swallowed`() = runBlocking {
        assertEquals(listOf("y", "y"), CommandRunner.run("yes").take(2).toList())
        var completed = false
        // On timeout withTimeoutOrNull yields null, and completed stays false because the
        // collection was cancelled rather than finishing.
        assertNull(withTimeoutOrNull(500) { CommandRunner.run("sleep 60").collect {}; completed = true })
        assertFalse(completed)
    }

    @Test
    @Timeout(30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    fun `a program that ignores SIGTERM is killed after the grace period`() = runBlocking {
        // The flow ends only when the program's output closes, so when sleep 60 is gone.
        assertEquals(listOf("ready"), CommandRunner.run("sh -c trap\\ ''\\ TERM;echo\\ ready;exec\\ sleep\\ 60").take(1).toList())
    }

    @Test
    fun `a command that cannot run logs the error and emits nothing`() {
        // The empty command is paired with an empty message, so for it only the exception prefix
        // is checked.
        for ((command, message) in listOf("no-such-program" to "Cannot run program", "" to "")) {
            val (items, log) = captureErr { CommandRunner.run(command).toList() }
            assertEquals(emptyList(), items)
            assertContains(log, "E/InternalCommandRunner: ")
            assertContains(log, "CommandRunnerException: $message")
        }
    }

    @Test
    fun `each collection logs its items under a new id`() {
        val flow = CommandRunner.run("echo hi")
        val log = captureErr { flow.collect {}; flow.collect {} }.second
        // Two collections of one flow must log under consecutive ids, e.g. C5 then C6.
        val ids = Regex("I/CommandRunner: C(\\d+): hi\n").findAll(log).map { it.groupValues[1].toLong() }.toList()
        assertEquals(2, ids.size)
        assertEquals(ids[0] + 1, ids[1])
    }

    @Test
    fun `splitNonEscapedSpaces keeps escaped spaces and drops empty tokens`() {
        // The backslash stays in the token, and repeated, trailing or no spaces never yield empty
        // tokens.
        assertEquals(listOf("a\\ b", "c"), "a\\ b c".splitNonEscapedSpaces())
        assertEquals(listOf("a", "b"), "a  b".splitNonEscapedSpaces())
        assertEquals(listOf("a"), "a ".splitNonEscapedSpaces())
        assertEquals(emptyList(), "".splitNonEscapedSpaces())
    }
}
