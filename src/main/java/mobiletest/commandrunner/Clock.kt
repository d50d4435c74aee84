/*
 * Returns wall-clock time in epoch milliseconds from System.currentTimeMillis.
 */
package mobiletest.commandrunner

object Clock {
    fun currentTime(): Long = System.currentTimeMillis()
}
