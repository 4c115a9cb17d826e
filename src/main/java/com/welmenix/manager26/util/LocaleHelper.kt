/*
 * Maps a language code to a locale: ar becomes Arabic with Latin digits, en becomes English, and
 * any other value becomes French. wrap builds a context whose configuration uses that locale and
 * layout direction. applyToActivity only flips a view's layout direction.
 */
package com.welmenix.manager26.util

import android.content.Context
import android.content.res.Configuration
import android.text.TextUtils
import android.view.View
import java.util.Locale

/**
 * Applies app language at the [Context] level so UI strings resolve correctly (FR/EN, RTL/LTR).
 */
object LocaleHelper {
    fun wrap(context: Context, language: String): Context {
        val locale = when (language) {
            "ar" -> Locale.forLanguageTag("ar-u-nu-latn")
            "en" -> Locale.ENGLISH
            else -> Locale.FRENCH
        }
        // Changing the process-wide default also changes later Locale.getDefault() calls,
        // including the default arguments of the Formatters functions.
        Locale.setDefault(locale)
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        config.setLayoutDirection(locale)
        return context.createConfigurationContext(config)
    }

    fun applyToActivity(windowDecorView: View, language: String) {
        val locale = when (language) {
            "ar" -> Locale.forLanguageTag("ar-u-nu-latn")
            "en" -> Locale.ENGLISH
            else -> Locale.FRENCH
        }
        // Only the direction is set here; the view's strings are not reloaded.
        windowDecorView.layoutDirection = TextUtils.getLayoutDirectionFromLocale(locale)
    }
}
