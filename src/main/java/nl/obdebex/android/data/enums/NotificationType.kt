/*
 * Maps each kind of push message to its wire string; parseEnum compares against toString, which
 * returns that string.
 */
package nl.obdebex.android.data.enums

/**
 * The "type" of a push message; toString gives the wire value that parseEnum matches.
 */
enum class NotificationType(private val type: String) {
    NEW_INSPECTION("new_werkplekinspectie"),
    REMINDER_INSPECTION("reminder_werkplekinspectie"),
    NEW_TOOLBOX("new_toolbox"),
    REMINDER_TOOLBOX("reminder_toolbox");

    override fun toString() = type
}
