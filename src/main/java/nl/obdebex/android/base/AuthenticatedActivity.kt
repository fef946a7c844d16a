/*
 * Makes every signed-in screen load the saved session first and open the intro when no session
 * token is held.
 */
package nl.obdebex.android.base

import android.content.Intent
import android.os.Bundle
import nl.obdebex.android.data.Model
import nl.obdebex.android.ui.intro.IntroActivity
import nl.obdebex.android.utils.ActivityHelpers

/**
 * Base of the screens behind sign-in: restores the saved session and, without a session token,
 * starts the intro to sign in.
 */
open class AuthenticatedActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before the check, because it loads the saved token into Model.token, which
        // starts as "" in a fresh process.
        ActivityHelpers.initialize(this)
        if (Model.token.value.isNullOrEmpty()) {
            startActivity(Intent(this, IntroActivity::class.java))
        }
    }
}
