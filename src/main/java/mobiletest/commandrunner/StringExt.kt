package mobiletest.commandrunner

/**
 * Splits on spaces that are not preceded by a backslash.
 */
internal fun String.splitNonEscapedSpaces(): List<String> = buildList {
    val b = StringBuilder()
    for (i in this@splitNonEscapedSpaces.indices) {
        val c = this@splitNonEscapedSpaces[i]
        // The backslash stays in the token, so "a b\ c" gives ["a", "b\ c"]; adjacent, leading and
        // trailing spaces give no empty tokens.
        if (c == ' ' && (i == 0 || this@splitNonEscapedSpaces[i - 1] != '\\')) {
            if (b.isNotEmpty()) add(b.toString())
            b.clear()
        } else {
            b.append(c)
        }
    }
    // Empty input gives an empty list.
    if (b.isNotEmpty()) add(b.toString())
}
