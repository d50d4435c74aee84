/*
 * Holds a list of RecordedEntry values as a data class.
 */
package mobiletest.commandrunner

data class Recording(val entries: List<RecordedEntry>)
