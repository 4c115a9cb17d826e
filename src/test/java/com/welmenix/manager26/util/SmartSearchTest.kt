/*
 * Checks matchesAnyField. A blank query matches anything. Each whitespace-separated word must be
 * found, ignoring case, in some non-null field. Words of three or more letters tolerate one typo,
 * and shorter words need an exact substring.
 */
package com.welmenix.manager26.util

import org.junit.Assert.assertEquals
import org.junit.Test

class SmartSearchTest {
    /**
     * The null entry is a missing field, which matching must skip.
     */
    private val client = listOf("Amine Benali", "CL0001", "0550123456", null, "Alger")

    private fun check(query: String, expected: Boolean, fields: List<String?> = client) =
        assertEquals("'$query'", expected, SmartSearch.matchesAnyField(fields, query))

    @Test
    fun blankQueryMatchesAllButEmptyFieldsMatchNothing() {
        check("   ", true)
        // Fields that are all null match no word.
        check("amine", false, listOf(null, null))
    }

    @Test
    fun caseAndSpacesAreIgnoredAndEveryWordMustMatchSomeField() {
        check("  AMINE   benali ", true)
        // Words may match different fields: "0550" the phone, "benali" the name.
        check("0550 benali", true)
        check("benali oran", false)
    }

    @Test
    fun oneTypoIsToleratedFromThreeLettersOn() {
        check("benalli", true)
        check("bnali", true)
        // Two typos in one word are rejected.
        check("bnalli", false)
        check("amine bnali", true)
        // under three letters: exact substrings only
        check("r2", false, listOf("Rayon R1"))
    }
}
