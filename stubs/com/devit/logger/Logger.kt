// Stand-in for the maker's com.devit.logger, which no registry serves: each call writes one line,
// "<level>/<tag>: <message>", to stderr.
package com.devit.logger

class Logger(val tag: String) {
    fun i(message: String) = log("I", message)

    inline fun v(message: () -> String) = log("V", message())

    inline fun e(throwable: Throwable, message: () -> String?) =
        log("E", listOfNotNull(message(), throwable).joinToString(": "))

    @PublishedApi
    internal fun log(level: String, message: String) = System.err.println("$level/$tag: $message")
}
