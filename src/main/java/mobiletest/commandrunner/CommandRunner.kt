/*
 * Gives each run call a fresh numeric id and wraps InternalCommandRunner's output flow so each
 * emitted item is logged with that id as a prefix.
 */
package mobiletest.commandrunner

import com.devit.logger.Logger
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach

object CommandRunner {
    private val commandIdCount = atomic(0L)

    private val logger = Logger(this::class.simpleName!!)


    fun run(command:String, lineByLine: Boolean = true): Flow<String> = flow {
        // Taken when the flow is collected, so each collection of one flow gets a new id.
        val commandId = commandIdCount.incrementAndGet()

        val source = InternalCommandRunner.run(commandId, command, lineByLine).onEach{  logger.i("C$commandId: $it")}
        emitAll(source)
    }
}
