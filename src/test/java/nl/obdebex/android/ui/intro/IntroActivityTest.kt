/*
 * Starts the intro the way the dashboard's sign-in gate does: it takes the intent that a launch
 * without a session starts and builds IntroActivity from it. Tests cover the pager and its bottom
 * button, and the menu items that depend on the FAQ loaded into Realm. They also cover the early
 * exit when a session already exists and the result each way out reports. BuildConfig.USE_KEYCLOAK
 * tells the two login flavours apart, and assumeTrue skips the other flavour's tests rather than
 * failing them.
 */
package nl.obdebex.android.ui.intro

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import io.realm.Realm
import nl.obdebex.android.BuildConfig
import nl.obdebex.android.addAccount
import nl.obdebex.android.idle
import nl.obdebex.android.launchMain
import nl.obdebex.android.model.objects.help.FAQCategory
import nl.obdebex.android.resetApp
import nl.obdebex.android.server.Server
import nl.obdebex.android.ui.help.LoginHelpActivity
import nl.obdebex.android.wl.enterprise.R
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The intro as the sign-in gate starts it; each test runs in the flavour that it belongs to. */
@RunWith(RobolectricTestRunner::class)
class IntroActivityTest {

    @Before
    fun setUp() = resetApp()

    /**
     * A launch without a code leaves no session, so the dashboard starts the intro, and that
     * intent is returned.
     */
    private fun gate(): Intent = shadowOf(launchMain()).nextStartedActivity

    private fun start(intent: Intent = gate()) = Robolectric.buildActivity(IntroActivity::class.java, intent).setup().get()

    /**
     * The items live in the menu of the support action bar's toolbar.
     */
    private fun IntroActivity.menuItem(id: Int) = findViewById<Toolbar>(androidx.appcompat.R.id.action_bar).menu.findItem(id)

    private fun IntroActivity.button() = findViewById<Button>(R.id.introSkipButton)

    @Test
    fun `five pages with the login button on the last one`() {
        val activity = start()
        val pager = activity.findViewById<ViewPager>(R.id.introViewPager)
        assertEquals(5, pager.adapter!!.count)
        // Page 4, the last of five, carries the login title, and page 0 carries the skip title.
        pager.currentItem = 4
        assertEquals(activity.getString(R.string.login_button_title), activity.button().text)
        pager.currentItem = 0
        assertEquals(activity.getString(R.string.intro_skip_button_title), activity.button().text)
    }

    @Test
    fun `the login help shows once the FAQ has a login category with items, and the menu opens its screens`() {
        Server.faqCategories.put(JSONObject().put("id", "login").put("items", JSONArray(listOf("Where is my link?"))))
        // The first start triggers the FAQ load. The load is awaited by polling Realm up to 100
        // times every 50 ms, about 5 seconds in all.
        start()
        val loaded = { Realm.getDefaultInstance().where(FAQCategory::class.java).findFirst() != null }
        repeat(100) { if (!loaded()) Thread.sleep(50) }

        // A second start reads the stored category, so the login help item shows.
        val activity = start()
        idle()
        assertTrue(activity.menuItem(R.id.menu_help_login).isVisible)
        shadowOf(activity).clickMenuItem(R.id.menu_help_login)
        assertEquals(LoginHelpActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The alternative login item opens LoginFallbackActivity.
        shadowOf(activity).clickMenuItem(R.id.menu_alternative_login)
        assertEquals(LoginFallbackActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun `without a login FAQ category the help item hides`() {
        val activity = start()
        idle()
        // With no login category in the FAQ, the help item stays hidden.
        assertFalse(activity.menuItem(R.id.menu_help_login).isVisible)
    }

    @Test
    fun `a saved session closes the intro with the logged-in message`() {
        addAccount("CODE", "Ann")
        // The gate intent is taken before signing in, because once a session is saved a launch no
        // longer starts the intro.
        val gate = gate()
        launchMain("CODE")
        // Started with a saved session, the intro finishes at once and shows the logged-in toast.
        val activity = start(gate)
        assertTrue(activity.isFinishing)
        assertEquals(activity.getString(R.string.login_logged_in_popup_message), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun `plain flavour - skip and back`() {
        // This test runs only in builds without Keycloak.
        assumeTrue(!BuildConfig.USE_KEYCLOAK)
        val skipped = start()
        // Skip finishes with RESULT_OK, while back finishes with RESULT_CANCELED.
        skipped.button().performClick()
        assertTrue(skipped.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(skipped).resultCode)

        val closed = start()
        closed.onBackPressed()
        assertTrue(closed.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(closed).resultCode)

        // The back-enabled extra hides the bottom button and shows the up arrow, whose home item
        // finishes with RESULT_OK.
        val withBack = start(gate().putExtra(IntroActivity.backEnabledKey, true))
        assertEquals(View.GONE, withBack.button().visibility)
        assertTrue(withBack.supportActionBar!!.displayOptions and androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP != 0)
        shadowOf(withBack).clickMenuItem(android.R.id.home)
        assertTrue(withBack.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(withBack).resultCode)
    }

    @Test
    fun `keycloak flavour - the button leads to the login page, whose code logs in`() {
        assumeTrue(BuildConfig.USE_KEYCLOAK)
        addAccount("CODE", "Ann")
        val activity = start()
        // The first press moves to the last page, index 4. The second press opens the login URL
        // for a result, with request code 1000.
        activity.button().performClick()
        assertEquals(4, activity.findViewById<ViewPager>(R.id.introViewPager).currentItem)
        activity.button().performClick()
        val login = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1000, login.requestCode)
        assertEquals(activity.getString(R.string.keycloak_login_url), login.intent.dataString)

        // The redirect's code CODE matches the account, so the intro finishes with the logged-in
        // toast.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("app:/oauth?code=CODE")))
        assertTrue(activity.isFinishing)
        assertEquals(activity.getString(R.string.login_logged_in_popup_message), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun `keycloak flavour - a redirect that starts the intro logs in, and an error or a refused code fails`() {
        assumeTrue(BuildConfig.USE_KEYCLOAK)
        addAccount("CODE", "Ann")
        val before = ShadowToast.shownToastCount()
        // An error redirect and a refused code each show one login-failed toast, so the toast
        // count rises by 2.
        start(Intent(Intent.ACTION_VIEW, Uri.parse("app:/oauth?error=access_denied")))
        start(Intent(Intent.ACTION_VIEW, Uri.parse("app:/oauth?code=WRONG")))
        assertEquals(2, ShadowToast.shownToastCount() - before)
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login_failed), ShadowToast.getTextOfLatestToast())

        // A redirect intent carrying a valid code logs in straight away and finishes the intro.
        assertTrue(start(Intent(Intent.ACTION_VIEW, Uri.parse("app:/oauth?code=CODE"))).isFinishing)
    }
}
