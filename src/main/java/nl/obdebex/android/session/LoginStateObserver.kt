/*
 * Keeps the current session in memory and mirrors its token into Model.token, so subscribers see
 * sign-in and sign-out. loginWithCode exchanges a code with the server, saves the token and API
 * URL in the settings, publishes the session and then pulls the account state.
 */
package nl.obdebex.android.session

import android.app.Activity
import io.reactivex.Observable
import nl.obdebex.android.data.Model
import nl.obdebex.android.server.Server
import nl.obdebex.android.utils.StorageHelper

/**
 * The session in memory; it is saved in the app's settings and restored by ActivityHelpers.
 */
object LoginStateObserver {

    /** The settings keys that hold the saved session. */
    const val TOKEN = "token"
    const val API_URL = "api_url"

    class Session(val token: String, private val apiUrl: String) {
        fun getApiUrl() = apiUrl
    }

    /**
     * The session starts signed out until ActivityHelpers.initialize restores the saved one.
     */
    private var session = Session("", "")

    fun getSession() = session

    fun setSession(session: Session) {
        this.session = session
        Model.token.onNext(session.token)
    }

    /** Emits the session token ("" when signed out) now and on each change. */
    fun sessionChanges(): Observable<String> = Model.token

    /** Logs in with a code from a login link; a success saves the session and pulls the state. */
    fun loginWithCode(activity: Activity, code: String, callback: (Boolean) -> Unit) {
        val login = Server.login(code)
        if (login != null) {
            StorageHelper.settings(activity).edit()
                .putString(TOKEN, login.first).putString(API_URL, login.second).apply()
            // setSession must come before refreshState, because refreshState reads the token from
            // Model.token.
            setSession(Session(login.first, login.second))
            Model.refreshState()
        }
        // The callback runs synchronously after the refresh, and gets false when the server
        // refused the code.
        callback(login != null)
    }
}
