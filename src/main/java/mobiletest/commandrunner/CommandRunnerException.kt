/*
 * Unchecked exception carrying a command failure's message and cause.
 */
package mobiletest.commandrunner

class CommandRunnerException(message: String?, cause: Throwable?) :
    RuntimeException(message, cause)
