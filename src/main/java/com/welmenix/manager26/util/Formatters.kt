/*
 * Formats counts, amounts, percentages and dates for a locale while keeping Western digits for
 * Arabic. Every formatter passes its locale through numbersLocale, so the figures stay Latin while
 * grouping and decimal marks follow the locale.
 */
package com.welmenix.manager26.util

import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Date
import java.util.Locale

object Formatters {
    /**
     * Only the language is checked, so any Arabic variant such as ar-DZ becomes ar-u-nu-latn, and
     * its region is dropped.
     */
    fun numbersLocale(displayLocale: Locale = Locale.getDefault()): Locale =
        if (displayLocale.language == "ar") {
            Locale.forLanguageTag("ar-u-nu-latn")
        } else {
            displayLocale
        }

    fun formatCount(value: Int, locale: Locale = Locale.getDefault()): String {
        return NumberFormat.getIntegerInstance(numbersLocale(locale)).format(value)
    }

    fun formatCurrency(value: Double, locale: Locale = Locale.getDefault()): String {
        val amount =
            NumberFormat.getNumberInstance(numbersLocale(locale)).apply {
                minimumFractionDigits = 2
                maximumFractionDigits = 2
            }.format(value)
        // The DA suffix always comes after the number, whatever the locale: 1234.5 gives 1234.50
        // with the locale's grouping and decimal marks, followed by DA.
        return "$amount DA"
    }

    fun formatPercent(value: Int, locale: Locale = Locale.getDefault()): String =
        "${formatCount(value, locale)}%"

    fun formatDecimal(value: Double, locale: Locale = Locale.getDefault()): String {
        return NumberFormat.getNumberInstance(numbersLocale(locale)).apply {
            minimumFractionDigits = 0
            maximumFractionDigits = 2
        }.format(value)
    }

    fun formatSyncDateTime(epochMillis: Long, locale: Locale = Locale.getDefault()): String {
        // Zero or a negative timestamp means no sync has happened, and gives an empty string.
        if (epochMillis <= 0L) return ""
        val pattern = "dd/MM/yyyy HH:mm"
        return SimpleDateFormat(pattern, numbersLocale(locale))
            .format(Date(epochMillis))
    }

    fun formatSyncDateTime(iso8601: String?, locale: Locale = Locale.getDefault()): String? {
        val raw = iso8601?.trim().orEmpty()
        if (raw.isEmpty()) return null
        // A null or blank input gives null, but a string that fails to parse as an ISO instant is
        // returned trimmed and unchanged.
        return runCatching {
            val instant = Instant.parse(raw)
            DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT, FormatStyle.SHORT)
                .withLocale(numbersLocale(locale))
                .withZone(ZoneId.systemDefault())
                .format(instant)
        }.getOrDefault(raw)
    }
}
