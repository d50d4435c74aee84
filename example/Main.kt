// Runs the command line given as arguments and prints each line; the log goes to stderr.
package mobiletest.commandrunner.example

import kotlinx.coroutines.runBlocking
import mobiletest.commandrunner.CommandRunner

fun main(args: Array<String>) = runBlocking {
    CommandRunner.run(args.joinToString(" ")).collect { println(it) }
}
