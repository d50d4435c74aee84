/*
 * Starts an external process from a command string and streams its merged output as a Flow on the
 * IO dispatcher. A child coroutine reads the output, as one item per line or one joined item, then
 * destroys the process and closes the channel; if the collector cancels first, awaitClose destroys
 * it. Errors other than cancellation end the flow and are only logged.
 */
package mobiletest.commandrunner

import com.devit.coroutines.throwIfCancellation
import com.devit.logger.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

object InternalCommandRunner {
    internal val logger = Logger(InternalCommandRunner::class.simpleName!!)

    // Destroys the process, then forces it down if it is still alive after the grace period
    fun Process.destroyIfNeeded() {
        if (isAlive) {
            destroy()
        }
        // Waits off the caller's thread, polling every 100 ms for up to 10 s before forcing.
        GlobalScope.launch {
            withTimeoutOrNull(10_000) {
                while (isAlive) {
                    delay(100)
                }
            }
            if (isAlive) {
                destroyForcibly()
            }
            withTimeoutOrNull(5_000) {
                while (isAlive) {
                    delay(100)
                }
            }
        }
    }

    private inline fun Logger.logIfNeeded(exception: CommandRunnerException, message: () -> String? = { null } ) {
        if (exception.message != "Stream closed"/*reading from an already closed stream*/) {
            e(exception) { message() }
        }
    }

    fun run(id: Long, command: String, lineByLine: Boolean): Flow<String> =
        channelFlow {
            logger.v { "C$id - Running Command: $command" }
            // No shell is used, so "ls my\ dir" runs ls with the single argument "my dir".
            val args = command.splitNonEscapedSpaces().map { it.replace("\\ ", " ") }
            val process = ProcessBuilder(args).run {
                // One reader then drains stderr and stdout together.
                redirectErrorStream(true)
                start()
            }

            launch {
                try {
                    if (lineByLine) {
                        // Blocks this IO thread while the channel is full, so lines wait instead
                        // of being dropped.
                        process.inputReader().forEachLine { line ->
                            trySendBlocking(line)
                        }
                    } else {
                        trySend(process.inputReader().readLines().joinToString("\n"))
                    }
                } catch (e: Exception) {
                    // Cancellation propagates rather than being logged as a command failure.
                    e.throwIfCancellation()
                    try {
                        // Throws IllegalThreadStateException while the process still runs; exit
                        // code 0 is not logged.
                        val exitValue = process.exitValue()
                        if (exitValue != 0) {
                            logger.logIfNeeded(CommandRunnerException(e)) { "Exited with code: $exitValue" }
                        }
                    } catch (e2: IllegalThreadStateException) {
                        e.addSuppressed(e2)
                        logger.logIfNeeded(CommandRunnerException(e)) { e.message }
                    }

                } finally {
                    process.destroyIfNeeded()
                    // Closing lets awaitClose return and the flow complete, on every path.
                    close()
                }
            }

            awaitClose {
                process.destroyIfNeeded()
            }
        }.flowOn(Dispatchers.IO).catch {
            // For example, a start failure for an unknown program is logged and the flow ends with
            // no items.
            it.throwIfCancellation()
            logger.logIfNeeded(CommandRunnerException(it)) { it.message }
        }
}

fun CommandRunnerException(e: Throwable): CommandRunnerException = CommandRunnerException(e.message, e)
