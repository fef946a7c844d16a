/*
 * Opens the private "settings" preferences file and builds a context whose locale follows the
 * saved language.
 */
package nl.obdebex.android.utils

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import java.util.Locale

object StorageHelper {

    /** The app's settings: the language, the session and the push token. */
    fun settings(context: Context): SharedPreferences =
        context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /** The context with the saved language; unchanged when none is saved. */
    fun localize(context: Context): Context {
        val language = settings(context).getString("language", null) ?: return context
        val configuration = Configuration(context.resources.configuration)
        // The copied configuration keeps every other value, and only the locale changes.
        configuration.setLocale(Locale(language))
        return context.createConfigurationContext(configuration)
    }
}
