package com.welmenix.manager26.util

/**
 * Smart local search: case-insensitive, token AND matching,
 * prefix / substring / light fuzzy typo tolerance per token.
 */
object SmartSearch {

    /**
     * Whitespace runs collapse to one space so that splitting on " " yields no empty words.
     */
    fun normalize(raw: String): String =
        raw.trim()
            .lowercase()
            .replace(Regex("\\s+"), " ")

    /**
     * @param fields optional searchable fields (nulls skipped)
     * @param query user input; blank returns true
     */
    fun matchesAnyField(fields: Iterable<String?>, query: String): Boolean {
        val q = normalize(query)
        if (q.isEmpty()) return true
        // Fields are joined with spaces, so a phrase can match across the boundary between two
        // fields.
        val haystack = fields.filterNotNull().joinToString(" ") { normalize(it) }
        if (haystack.isEmpty()) return false
        if (haystack.contains(q)) return true
        val tokens = q.split(" ").filter { it.isNotEmpty() }
        if (tokens.size > 1) {
            // Every token must match (AND), in any order and in any field.
            return tokens.all { token -> tokenMatches(haystack, token) }
        }
        return tokenMatches(haystack, q)
    }

    private fun tokenMatches(haystack: String, token: String): Boolean {
        if (haystack.contains(token)) return true
        // Tokens under 3 characters match only as exact substrings, with no typo tolerance.
        if (token.length < 3) return false
        // A word one edit away also matches, e.g. "custmer" matches "customer".
        return haystack.split(" ").any { w ->
            w.startsWith(token) || w.contains(token) || levenshteinAtMost(w, token, 1)
        }
    }

    /**
     * True if Levenshtein distance between [a] and [b] is <= [maxDistance].
     * Cheap early exits for length differences.
     */
    private fun levenshteinAtMost(a: String, b: String, maxDistance: Int): Boolean {
        val lenDiff = kotlin.math.abs(a.length - b.length)
        if (lenDiff > maxDistance) return false
        if (a == b) return true
        val (shortS, longS) = if (a.length <= b.length) a to b else b to a
        // Use DP row; strings are short (words)
        var prev = IntArray(longS.length + 1) { it }
        for (i in 1..shortS.length) {
            val cur = IntArray(longS.length + 1)
            cur[0] = i
            for (j in 1..longS.length) {
                val cost = if (shortS[i - 1] == longS[j - 1]) 0 else 1
                cur[j] = minOf(
                    cur[j - 1] + 1,      // insert
                    prev[j] + 1,         // delete
                    prev[j - 1] + cost   // substitute
                )
            }
            // A row's minimum never falls in later rows, so once every cell exceeds the limit the
            // final distance must too.
            if ((cur.minOrNull() ?: (maxDistance + 1)) > maxDistance) return false
            prev = cur
        }
        return prev[longS.length] <= maxDistance
    }
}
