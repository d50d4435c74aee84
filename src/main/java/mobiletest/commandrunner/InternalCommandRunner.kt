package mobiletest.commandrunner

/**
 * Reuses the cause's message, possibly null, and keeps the original as cause.
 */
fun CommandRunnerException(e: Throwable): CommandRunnerException = CommandRunnerException(e.message, e)
