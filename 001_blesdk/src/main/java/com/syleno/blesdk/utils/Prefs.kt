/*
 * A process-wide string store over one SharedPreferences instance, which Builder.build installs.
 * Until build runs, putString, getString and remove throw UninitializedPropertyAccessException.
 * Writes use apply, so they are visible in memory at once and reach disk asynchronously.
 */
package com.syleno.blesdk.utils

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

object Prefs {
    /**
     * Each later build replaces the instance, and all calls afterwards use the new file.
     */
    private lateinit var preferences: SharedPreferences

    fun putString(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    fun getString(key: String, defaultValue: String): String {
        // The elvis operator keeps the result non-null for Kotlin even though the platform type
        // allows null.
        return preferences.getString(key, defaultValue) ?: defaultValue
    }

    fun remove(key: String) {
        preferences.edit().remove(key).apply()
    }

    class Builder {
        private var context: Context? = null
        /**
         * Used only for a named file; the default preferences ignore it.
         */
        private var mode = Context.MODE_PRIVATE
        private var prefsName: String? = null
        private var useDefaultSharedPreference = false

        fun setContext(context: Context) = apply { this.context = context }

        fun setMode(mode: Int) = apply { this.mode = mode }

        fun setPrefsName(prefsName: String) = apply { this.prefsName = prefsName }

        fun setUseDefaultSharedPreference(useDefault: Boolean) =
            apply { this.useDefaultSharedPreference = useDefault }

        @Suppress("DEPRECATION")
        fun build() {
            // Throws NullPointerException if setContext was never called.
            val context = context!!
            preferences = if (useDefaultSharedPreference) {
                // This branch ignores prefsName and mode.
                PreferenceManager.getDefaultSharedPreferences(context)
            } else {
                // Without a name, the file is named after the app's package.
                context.getSharedPreferences(prefsName ?: context.packageName, mode)
            }
        }
    }
}
