/*
 * Restores the saved session when a screen starts. After sign-in, it sends a pending push token
 * and then refreshes the account state.
 */
package nl.obdebex.android.utils

import android.app.Activity
import nl.obdebex.android.data.Model
import nl.obdebex.android.server.Server
import nl.obdebex.android.session.LoginStateObserver

object ActivityHelpers {

    /** Restores the saved session into LoginStateObserver and Model.token. */
    fun initialize(activity: Activity) {
        val settings = StorageHelper.settings(activity)
        // The "" defaults make a fresh install start signed out.
        LoginStateObserver.setSession(
            LoginStateObserver.Session(settings.getString(LoginStateObserver.TOKEN, "")!!, settings.getString(LoginStateObserver.API_URL, "")!!))
    }

    /** Registers the saved push token once per token, then refreshes the state. */
    fun setup(activity: Activity) {
        val settings = StorageHelper.settings(activity)
        val pushToken = settings.getString(Model.PUSH_TOKEN, null)
        if (pushToken != null && !settings.getBoolean(Model.SENT_TO_SERVER, false)) {
            Server.registerPushToken(LoginStateObserver.getSession().token, pushToken)
            // The flag is set once the call returns, and Model.updateToken clears it for a new
            // token, so each token is sent once.
            settings.edit().putBoolean(Model.SENT_TO_SERVER, true).apply()
        }
        Model.refreshState()
    }
}
