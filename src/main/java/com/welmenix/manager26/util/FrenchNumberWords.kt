/*
 * Spells an amount in French words, with the integer part as dinars and the rounded hundredths as
 * centimes, joined by "et". amountInWordsDzd splits the amount into these two parts.
 * convertInteger breaks the integer into millions, thousands and units, and convertUnder1000
 * spells each group.
 */
package com.welmenix.manager26.util

import kotlin.math.floor
import kotlin.math.roundToInt

/** French words for DZD amounts (dinars and centimes). */
object FrenchNumberWords {
    fun amountInWordsDzd(amount: Double): String {
        if (amount == 0.0) return "zéro dinars"
        val intPart = floor(amount).toInt()
        // For 3.75 this gives intPart 3 and 75 centimes, so the result is "trois dinars et
        // soixante-quinze centimes". coerceIn keeps a fraction that rounds up to 100 within range.
        val centimes = ((amount - intPart) * 100).roundToInt().coerceIn(0, 99)
        val parts = mutableListOf<String>()
        if (intPart > 0) {
            parts += convertInteger(intPart)
            // A round number of millions takes "de": "deux millions de dinars".
            parts += if (intPart % 1_000_000 == 0) "de dinars" else if (intPart > 1) "dinars" else "dinar"
        }
        if (centimes > 0) {
            if (parts.isNotEmpty()) parts += "et"
            parts += convertUnder1000(centimes)
            parts += if (centimes > 1) "centimes" else "centime"
        }
        // Collapses any repeated spaces left where the word fragments are joined.
        return parts.joinToString(" ").replace(Regex("\\s+"), " ").trim()
    }

    private fun convertInteger(n: Int): String {
        if (n == 0) return "zéro"
        val millions = n / 1_000_000
        val thousands = (n % 1_000_000) / 1_000
        val ones = n % 1_000
        val parts = mutableListOf<String>()
        // Only a count above one makes "million" plural: 1000000 is "un million" and 2000000 is
        // "deux millions".
        if (millions > 0) parts += "${convertUnder1000(millions)} million${if (millions > 1) "s" else ""}"
        if (thousands > 0) {
            // "mille" never takes a plural and 1000 is "mille", not "un mille". Before it, cent and
            // quatre-vingt lose their plural "s": 200000 is "deux cent mille".
            parts += if (thousands == 1) "mille" else "${convertUnder1000(thousands).replace(Regex("(cent|vingt)s$"), "$1")} mille"
        }
        if (ones > 0) parts += convertUnder1000(ones)
        return parts.joinToString(" ").trim()
    }

    private fun convertUnder1000(num: Int): String {
        var n = num
        val units = arrayOf("", "un", "deux", "trois", "quatre", "cinq", "six", "sept", "huit", "neuf")
        val teens = arrayOf(
            "dix", "onze", "douze", "treize", "quatorze", "quinze", "seize",
            "dix-sept", "dix-huit", "dix-neuf",
        )
        val tens = arrayOf(
            "", "dix", "vingt", "trente", "quarante", "cinquante",
            "soixante", "soixante-dix", "quatre-vingts", "quatre-vingt-dix",
        )
        val out = StringBuilder()

        if (n >= 100) {
            val h = n / 100
            // The plural "cents" is used only when nothing follows: 300 is "trois cents", but 310
            // is "trois cent dix".
            if (h == 1) out.append("cent ") else out.append("${units[h]} cent${if (n % 100 == 0) "s " else " "}")
            n %= 100
        }
        if (n >= 20) {
            val t = n / 10
            val u = n % 10
            when (t) {
                // Seventies are built on soixante plus a teen word: 71 is "soixante-et-onze" and
                // 75 is "soixante-quinze".
                7 -> out.append("soixante-").append(if (u == 1) "et-onze" else teens[u])
                // "quatre-vingts" loses its final "s" when followed by a unit, and takes no "et"
                8 -> out.append(if (u == 0) tens[t] else "quatre-vingt-${units[u]}")
                // Nineties reuse the teen words: 91 is "quatre-vingt-onze", with no "et".
                9 -> out.append("quatre-vingt-").append(teens[u])
                else -> {
                    out.append(tens[t])
                    when {
                        // This branch covers 20 to 69, where a trailing one takes "et": 21 is
                        // "vingt-et-un" and 22 is "vingt-deux".
                        u == 1 -> out.append("-et-un")
                        u in 2..9 -> out.append("-${units[u]}")
                    }
                }
            }
        } else if (n >= 10) {
            out.append(teens[n - 10])
        } else if (n > 0) {
            out.append(units[n])
        }
        return out.toString().trim()
    }
}
