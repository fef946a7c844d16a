/*
 * An intro screen with a paged walkthrough that leads to login. onCreate downloads the FAQ into
 * Realm in the background and refreshes the options menu from the "login" category. When
 * BuildConfig.USE_KEYCLOAK is set, it also creates an OpenID Connect handler and feeds it the
 * launching intent and later results with request code 1000. The skip button either moves the
 * pager forward or starts login, or it finishes with RESULT_OK. While the screen is resumed, a
 * session subscription closes it once a non-empty token arrives.
 */
package nl.obdebex.android.ui.intro

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.viewpager.widget.ViewPager
import com.viewpagerindicator.CirclePageIndicator
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.realm.Realm
import org.json.JSONArray
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import nl.obdebex.android.BuildConfig
import nl.obdebex.android.ViewIds
import nl.obdebex.android.base.BaseActivity
import nl.obdebex.android.session.LoginStateObserver
import nl.obdebex.android.utils.ActivityHelpers
import nl.obdebex.android.model.objects.help.FAQCategory
import nl.obdebex.android.server.Server
import nl.obdebex.android.ui.help.LoginHelpActivity
import nl.obdebex.android.wl.enterprise.R

class IntroActivity : BaseActivity() {

    companion object {

        /**
         * Intent extra: when true, non-Keycloak builds show the up button and hide skip, and back
         * finishes with RESULT_OK instead of calling finishAffinity.
         */
        val backEnabledKey = "BACK_ENABLED"
    }

    private var loginSubscription: Disposable? = null
    /**
     * Assigned only when USE_KEYCLOAK is true, which is why onDestroy checks isInitialized before
     * calling release.
     */
    private lateinit var openIdConnect: OpenIdConnectHandler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)

        ActivityHelpers.initialize(this)

        if (BuildConfig.USE_KEYCLOAK) {
            openIdConnect = OpenIdConnectHandler(this)
        }

        // GlobalScope runs loadIntroData on a background dispatcher that is not tied to this
        // activity's lifecycle, and the rest of onCreate goes on without waiting.
        GlobalScope.launch(Dispatchers.Default) {
            loadIntroData()
        }

        val realm = Realm.getDefaultInstance()
        if (realm != null) {
            // If the background download has not created the category yet, this returns null and
            // no subscription is made.
            val category =
                realm.where(FAQCategory::class.java).equalTo(FAQCategory.ID, "login").findFirst()

            category?.items?.asFlowable()?.isEmpty()?.subscribe(object : Consumer<Boolean> {
                override fun accept(t: Boolean) {
                    // invalidateOptionsMenu makes onPrepareOptionsMenu run again, which sets the
                    // help item's visibility from the same category.
                    invalidateOptionsMenu()
                }
            })
            realm.close()
        }

        if (BuildConfig.USE_KEYCLOAK) {
            // The launching intent goes to the handler, and a failure shows a short login_failed
            // toast.
            openIdConnect.handleResult(intent, onError = {
                Toast.makeText(this@IntroActivity, R.string.login_failed, Toast.LENGTH_SHORT)
                    .show()
            })
        }

        supportActionBar?.let { actionbar ->
            actionbar.setIcon(R.drawable.ic_task_description)
        }
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // The title string is formatted with a fixed app name.
        supportActionBar?.setTitle(getString(R.string.login_welcome_title, "Sample App"))

        // Back-enabled handling applies only to non-Keycloak builds.
        if (!BuildConfig.USE_KEYCLOAK) {

            // When back navigation is enabled, show the up button.
            intent?.let { intent ->

                if (intent.getBooleanExtra(backEnabledKey, false)) {

                    supportActionBar?.setDisplayHomeAsUpEnabled(true)

                    // Hide the skip button.
                    findViewById<Button>(ViewIds.introSkipButton).visibility = View.GONE
                }
            }
        }

        findViewById<ViewPager>(ViewIds.introViewPager).adapter = IntroPagerAdapter(this)
        findViewById<CirclePageIndicator>(ViewIds.introPageIndicator).setViewPager(findViewById(ViewIds.introViewPager))
        findViewById<ViewPager>(ViewIds.introViewPager).addOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                val pager = findViewById<ViewPager>(ViewIds.introViewPager)
                // The last index is count - 1. For example, with a count of 5, position 4 shows
                // the login title and positions 0 to 3 show the skip title.
                if (position == (pager.adapter as IntroPagerAdapter).count - 1) {
                    findViewById<Button>(ViewIds.introSkipButton).setText(R.string.login_button_title)
                } else {
                    findViewById<Button>(ViewIds.introSkipButton).setText(R.string.intro_skip_button_title)
                }
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
        findViewById<Button>(ViewIds.introSkipButton).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {

                if (BuildConfig.USE_KEYCLOAK) {

                    // If we're on the last page, initiate the login process.
                    // Otherwise move the pager to page index 4.
                    val pager = findViewById<ViewPager>(ViewIds.introViewPager)
                    // From any page but the last, a tap jumps to index 4. If the adapter has 5
                    // pages, that is the last one, so a second tap starts login.
                    if (pager.currentItem == (pager.adapter as IntroPagerAdapter).count - 1) {
                        openIdConnect.startLogin()
                    } else {
                        pager.currentItem = 4
                    }
                } else {
                    // Skipping returns RESULT_OK and finishes this activity.
                    this@IntroActivity.setResult(Activity.RESULT_OK)
                    this@IntroActivity.finish()
                }
            }
        })
    }

    /**
     * Pulls the FAQ from the server into Realm.
     */
    private fun loadIntroData() {
        // Expects a JSON array of objects, each with an "id" string and an "items" array of
        // strings.
        val categories = JSONArray(Server.faq())
        Realm.getDefaultInstance().use { db ->
            db.executeTransaction { realm ->
                for (i in 0 until categories.length()) {
                    val json = categories.getJSONObject(i)
                    // Looking up by id before copying means a repeated load reuses existing
                    // categories instead of adding duplicates.
                    val category = realm.where(FAQCategory::class.java).equalTo(FAQCategory.ID, json.getString("id")).findFirst()
                        ?: realm.copyToRealm(FAQCategory().apply { id = json.getString("id") })
                    val items = json.getJSONArray("items")
                    // Clearing before refilling makes the items match the latest server list in
                    // server order, and all categories are written in one transaction.
                    category.items.clear()
                    (0 until items.length()).mapTo(category.items) { items.getString(it) }
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {

        // Keycloak builds get their own login menu, and other builds get the standard one.
        menuInflater.inflate(
            if (BuildConfig.USE_KEYCLOAK) R.menu.menu_keycloak_login else R.menu.menu_login,
            menu
        )
        return true
    }

    override fun onDestroy() {
        super.onDestroy()

        // Release the OpenID Connect handler if it was created.
        if (this@IntroActivity::openIdConnect.isInitialized) {
            openIdConnect.release()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            R.id.menu_alternative_login -> {
                startActivity(Intent(this, LoginFallbackActivity::class.java))
                true
            }
            R.id.menu_help_login -> {
                startActivity(Intent(this, LoginHelpActivity::class.java))
                true
            }
            android.R.id.home -> {
                // The up button ends the screen the same way the non-Keycloak skip button does.
                setResult(Activity.RESULT_OK)
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()

        // Pairs with the subscription made in onResume, so a login is watched only while the
        // screen is in front.
        loginSubscription?.dispose()
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {

        val realm = Realm.getDefaultInstance()
        if (realm != null) {
            menu?.findItem(R.id.menu_help_login)?.let { helpMenuItem ->

                val category = realm.where(FAQCategory::class.java)
                    .equalTo(FAQCategory.ID, "login")
                    .findFirst()
                // The help item shows only when the "login" category exists and has at least one
                // item.
                val shouldShow = (category?.items?.isNotEmpty() == true)

                helpMenuItem.isVisible = shouldShow
            }
            realm.close()
        }

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()

        loginSubscription = LoginStateObserver.sessionChanges()
            .subscribe(object : Consumer<String> {
                override fun accept(token: String?) {
                    // A null or empty token is ignored, and any other token shows a long toast and
                    // closes the screen.
                    if (!token.isNullOrEmpty()) {
                        Toast.makeText(
                            this@IntroActivity,
                            getString(R.string.login_logged_in_popup_message),
                            Toast.LENGTH_LONG
                        ).show()
                        this@IntroActivity.finish()
                    }
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Only request code 1000 with result data reaches the handler, and every result is passed
        // on to super.
        if (requestCode == 1000 && data != null) {
            openIdConnect.handleResult(data, onError = {
                Toast.makeText(this@IntroActivity, R.string.login_failed, Toast.LENGTH_SHORT).show()
            })
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        if (intent?.getBooleanExtra(backEnabledKey, false) == true) {
            setResult(Activity.RESULT_OK)
            finish()
        } else {
            // finishAffinity finishes this activity and the activities below it in the task that
            // share its affinity.
            finishAffinity()
        }
    }
}
