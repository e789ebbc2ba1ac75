package com.dalsanex.ev_charger.util

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * The app language chosen in the profile, kept apart from the device language. Activities wrap
 * their base context with [wrap], so a change shows once the activity is recreated.
 */
object AppLocale {
    private const val PREFS = "app_locale"
    private const val KEY_TAG = "language_tag"

    /** The chosen language tag ("en", "ka"), or null when the app follows the device. */
    fun current(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TAG, null)

    /** Stores [tag] and recreates the current activity so its resources reload in that language. */
    fun set(context: Context, tag: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_TAG, tag).apply()
        context.findComponentActivity()?.recreate()
    }

    /** [base] with its configuration set to the chosen language; [base] itself when none is chosen. */
    fun wrap(base: Context): Context {
        val tag = current(base) ?: return base
        val config = Configuration(base.resources.configuration).apply { setLocale(Locale.forLanguageTag(tag)) }
        return base.createConfigurationContext(config)
    }
}
