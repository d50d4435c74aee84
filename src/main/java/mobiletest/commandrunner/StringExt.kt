package mobiletest.commandrunner

/**
 * Splits on spaces that are not preceded by a backslash.
 */
internal fun String.splitNonEscapedSpaces(): List<String> = buildList {
    val b = StringBuilder()
    for (i in this@splitNonEscapedSpaces.indices) {
        val c = this@splitNonEscapedSpaces.get(i)
        // The backslash stays in the token, so "a b\ c" gives ["a", "b\ c"]; adjacent spaces give
        // empty tokens.
        if (c == ' ' && i > 0 && this@splitNonEscapedSpaces.get(i - 1) != '\\') {
            add(b.toString())
            b.clear()
        } else {
            b.append(c)
        }
    }
    // Drops only a trailing empty token; empty input gives an empty list.
    if (b.isNotEmpty()) add(b.toString())
}
