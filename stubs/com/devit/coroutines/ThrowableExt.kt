// Stand-in for the maker's com.devit.coroutines, which no registry serves.
package com.devit.coroutines

import kotlin.coroutines.cancellation.CancellationException

// Rethrows a cancellation so that a catch block does not swallow it; any other throwable returns.
fun Throwable.throwIfCancellation() {
    if (this is CancellationException) throw this
}
