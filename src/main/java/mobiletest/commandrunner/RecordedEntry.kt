/*
 * Pairs a Long offset with one string item of a Recording.
 */
package mobiletest.commandrunner

data class RecordedEntry(val offset: Long, val item: String)
