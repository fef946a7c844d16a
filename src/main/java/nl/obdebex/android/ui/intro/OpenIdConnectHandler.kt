/*
 * Opens the login page in a browser and turns the code in its redirect into a session through
 * LoginStateObserver.loginWithCode. The activity is held as nullable so that release can drop it,
 * and every call after release does nothing.
 */
package nl.obdebex.android.ui.intro

import android.app.Activity
import android.content.Intent
import android.net.Uri
import nl.obdebex.android.session.LoginStateObserver
import nl.obdebex.android.wl.enterprise.R

/**
 * Login through Keycloak: the login page redirects back with an authorization code, which is
 * exchanged like a login code.
 */
class OpenIdConnectHandler(private var activity: Activity?) {

    fun startLogin() {
        val activity = activity ?: return
        val uri = Uri.parse(activity.getString(R.string.keycloak_login_url))
        activity.startActivityForResult(Intent(Intent.ACTION_VIEW, uri), 1000)
    }

    /** Logs in with the redirect's code; an error, or a refused code, calls [onError]. */
    fun handleResult(intent: Intent, onError: () -> Unit) {
        // An intent without data is ignored, as is a call made after release.
        val uri = intent.data ?: return
        val activity = activity ?: return
        val code = uri.getQueryParameter("code")
        if (code != null) {
            LoginStateObserver.loginWithCode(activity, code) { success -> if (!success) onError() }
        } else if (uri.getQueryParameter("error") != null) {
            onError()
        }
    }

    fun release() {
        activity = null
    }
}
