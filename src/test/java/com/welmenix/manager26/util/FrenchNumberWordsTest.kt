/*
 * Checks that amountInWordsDzd spells amounts in French words followed by dinars and centimes.
 * Tens are hyphenated, with "et" for 21 and 71. cents and quatre-vingts take their plural s only
 * when nothing follows. Round millions put "de" before the currency. One dinar or one centime is
 * singular, and zero reads "zéro dinars".
 */
package com.welmenix.manager26.util

import org.junit.Assert.assertEquals
import org.junit.Test

class FrenchNumberWordsTest {
    private fun check(amount: Double, words: String) =
        assertEquals("$amount", words, FrenchNumberWords.amountInWordsDzd(amount))

    @Test
    fun tensFollowFrenchRules() {
        check(21.0, "vingt-et-un dinars")
        check(71.0, "soixante-et-onze dinars")
        check(75.0, "soixante-quinze dinars")
        check(80.0, "quatre-vingts dinars")
        check(81.0, "quatre-vingt-un dinars")
        check(91.0, "quatre-vingt-onze dinars")
    }

    @Test
    fun hundredsThousandsAndMillions() {
        check(100.0, "cent dinars")
        check(200.0, "deux cents dinars")
        check(201.0, "deux cent un dinars")
        check(1000.0, "mille dinars")
        check(2000.0, "deux mille dinars")
        // Each group is spelled alone: 1 million, then 234 thousand, then 567.
        check(1_234_567.0, "un million deux cent trente-quatre mille cinq cent soixante-sept dinars")
    }

    @Test
    fun centAndVingtTakeNoSBeforeMille() {
        // "mille" follows, so the plural s of cents / quatre-vingts is dropped
        check(200_000.0, "deux cent mille dinars")
        check(80_000.0, "quatre-vingt mille dinars")
    }

    @Test
    fun roundMillionsTakeDeBeforeTheCurrency() {
        check(2_000_000.0, "deux millions de dinars")
    }

    @Test
    fun dinarsAndCentimes() {
        // Zero takes the plural form.
        check(0.0, "zéro dinars")
        check(1.0, "un dinar")
        check(1.5, "un dinar et cinquante centimes")
        check(0.01, "un centime")
        // 1190.29 splits into 1190 dinars in words and 29 centimes, joined by "et".
        check(1190.29, "mille cent quatre-vingt-dix dinars et vingt-neuf centimes")
    }
}
