/*
 * Hosts the dashboard screen. It shows a view pager of the current user's to-do items, a
 * collapsible bottom sheet holding a DashboardFragment, and menu entries that open other screens.
 * onCreate opens a Realm instance, restores the saved page and builds the bottom sheet. onResume
 * subscribes to the User table, and when a user marked current appears, showWelcomeUser sets the
 * greeting and rebuilds the pager. The pager in turn subscribes to that user's to-do list to
 * refresh its pages and the launcher badge. onPause drops the user subscription and records the
 * page, and onDestroy drops the to-do subscription and closes Realm.
 */
package nl.obdebex.android.ui.dashboard

import android.app.ActivityManager
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import me.leolin.shortcutbadger.ShortcutBadger

import io.realm.Realm

import kotlinx.android.synthetic.main.activity_main.*

import nl.obdebex.android.session.LoginStateObserver
import nl.obdebex.android.base.AuthenticatedActivity
import nl.obdebex.android.model.objects.ToDoItem
import nl.obdebex.android.model.objects.User
import nl.obdebex.android.ui.dashboard.completed.DashboardFragment
import nl.obdebex.android.ui.help.HelpActivity
import nl.obdebex.android.ui.incident.IncidentOverviewActivity
import nl.obdebex.android.ui.inspection.InspectionActivity
import nl.obdebex.android.ui.inspection.public_.PublicInspectionsActivity
import nl.obdebex.android.ui.settings.SettingsActivity
import nl.obdebex.android.ui.toolbox.ToolboxActivity
import nl.obdebex.android.utils.ActivityHelpers
import nl.obdebex.android.utils.KeyboardUtils
import nl.obdebex.android.wl.enterprise.R

class MainActivity : AuthenticatedActivity(), ToDoItemsFragment.ToDoItemListener {

    private var pagerAdapter: DashboardPagerAdapter? = null

    private var bottomSheetBehavior: BottomSheetBehavior<LinearLayout>? = null
    /**
     * Page index reapplied on every pager rebuild; it comes from saved state in onCreate and from
     * the pager in onPause.
     */
    private var currentPage = 0
    private var dashboardFragment: DashboardFragment? = null

    /**
     * Opened in onCreate and closed in onDestroy; onResume queries users through it, so it must be
     * open while the activity is resumed.
     */
    private var realm: Realm? = null
    private var userSubscription: Disposable? = null
    private var todoSubscription: Disposable? = null

    private val pushTokenKey = "push_token"
    private val sentToServerKey = "sent_to_server"


    /**
     * Puts a new DashboardFragment into the bottomSheet container and keeps its behavior, so later
     * state changes can restyle that fragment's app bar and toolbar icon.
     */
    private fun setupBottomSheet() {
        dashboardFragment = DashboardFragment.newInstance()

        supportFragmentManager.beginTransaction()
                .replace(bottomSheet.id, dashboardFragment!!).commit()
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet)

        bottomSheetBehavior?.setPeekHeight(resources.getDimensionPixelSize(R.dimen.bottom_sheet_peek_height))
        bottomSheetBehavior?.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                KeyboardUtils.hideKeyboard(this@MainActivity)

                // Only the collapsed state gets the accent colour and collapsed icon; every other
                // state, including dragging and settling, gets the expanded styling, while
                // setExpanded receives true only when the sheet is fully expanded.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    dashboardFragment?.view?.findViewById<AppBarLayout>(R.id.appBar)?.setBackgroundColor(ContextCompat.getColor(this@MainActivity, R.color.colorAccent))
                } else {
                    dashboardFragment?.view?.findViewById<AppBarLayout>(R.id.appBar)?.setBackgroundColor(ContextCompat.getColor(this@MainActivity, R.color.afgeronde_items_tabs_background))
                }

                dashboardFragment?.onBottomSheetStateChanged()
                dashboardFragment?.setExpanded(newState == BottomSheetBehavior.STATE_EXPANDED)
                dashboardFragment?.getToolbar()?.setNavigationIcon(
                        if (newState == BottomSheetBehavior.STATE_COLLAPSED) R.drawable.ic_afgerond_collapsed else R.drawable.ic_afgerond_expanded
                )
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {

            }
        })

        // Assumes the sheet starts collapsed; onResume sets the icon again from the real state.
        dashboardFragment?.getToolbar()?.setNavigationIcon(R.drawable.ic_afgerond_collapsed)

    }

    /**
     * Builds a new adapter on every call; the old one is detached first. The callback shows the
     * empty placeholder only when the reported length is 0, and hides it for any other length.
     */
    fun setupViewPager(user: User) {
        pagerAdapter = null
        viewPager.adapter = null


        pagerAdapter = DashboardPagerAdapter(this, supportFragmentManager, user, { length ->
            if (length == 0) {
                noContentImage.visibility = View.VISIBLE
                noContentText.visibility = View.VISIBLE
            } else {
                noContentImage.visibility = View.GONE
                noContentText.visibility = View.GONE
            }
        })

        // Each call would otherwise add another listener, because every change to the User table
        // can lead back here through showWelcomeUser.
        todoSubscription?.dispose()
        todoSubscription = user.toDoItems.asChangesetObservable().observeOn(AndroidSchedulers.mainThread())?.subscribe {
            viewPager.adapter?.notifyDataSetChanged()
            // The badge shows the adapter's page count, so 3 pages give a badge of 3.
            viewPager.adapter?.let { ShortcutBadger.applyCount(this@MainActivity, it.count) }
        }
        viewPager.adapter = pagerAdapter
        viewPager.setCurrentItem(currentPage)
        indicator.setViewPager(viewPager)

    }

    fun showWelcomeUser(user: User) {
        // A null fullname gives the same greeting with an empty name that onCreate sets before any
        // user is loaded.
        welcomeText.text = getString(R.string.dashboard_welcome_user, user.fullname ?: "")
        setupViewPager(user)
    }

    override fun onBackPressed() {
        // Back collapses an expanded sheet instead of leaving the screen; in any other sheet state
        // it falls through to the default handling.
        if (bottomSheetBehavior != null && bottomSheetBehavior?.state == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
        } else
            super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme_NoActionBar)
        // Realm is obtained before super.onCreate runs.
        realm = Realm.getDefaultInstance()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setTitle(R.string.dashboard_toolbar_title)
        setSupportActionBar(toolbar)

        val taskDesc = ActivityManager.TaskDescription(getString(R.string.app_name),
                BitmapFactory.decodeResource(resources, R.drawable.ic_task_description),
                ContextCompat.getColor(this, R.color.colorPrimary))
        setTaskDescription(taskDesc)


        welcomeText.text = getString(R.string.dashboard_welcome_user, "")

        // Reads the same "currentItem" key that onSaveInstanceState writes; a fresh start uses
        // page 0.
        currentPage = savedInstanceState?.getInt("currentItem") ?: 0

        setupBottomSheet()

        val apiUrl = LoginStateObserver.getSession().getApiUrl()
        // ActivityHelpers.setup runs only when the session has a non-empty API URL.
        if (!apiUrl.isNullOrEmpty()) {
            ActivityHelpers.setup(this)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        todoSubscription?.dispose()
        realm?.close()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that the onResume which follows sees the "aid" parameter
        // of a newly delivered link.
        setIntent(intent)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        when (item?.itemId) {
            R.id.menu_incidentmeldingen -> {
                startActivity(Intent(this, IncidentOverviewActivity::class.java))
            }
            R.id.menu_settings -> {
                startActivity(Intent(this, SettingsActivity::class.java))
            }
            R.id.menu_help -> {
                startActivity(Intent(this, HelpActivity::class.java))
            }
            R.id.menu_public_inspections -> {
                startActivity(Intent(this, PublicInspectionsActivity::class.java))
            }
        }
        // Menu items that start activities still return the superclass result.
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()

        // The user subscription is disposed here and recreated in onResume, so the greeting and
        // pager are updated from Realm only while the screen is in the foreground.
        userSubscription?.dispose()
        currentPage = viewPager.currentItem


    }

    override fun onResume() {
        super.onResume()
        // Brings the navigation icon back in line with the sheet's current state and reattaches
        // the toggle between expanded and collapsed each time the screen resumes.
        dashboardFragment?.getToolbar()?.setNavigationIcon(if (bottomSheetBehavior?.state == BottomSheetBehavior.STATE_COLLAPSED) R.drawable.ic_afgerond_collapsed else R.drawable.ic_afgerond_expanded)
        dashboardFragment?.getToolbar()?.setNavigationOnClickListener {
            bottomSheetBehavior?.state = if (bottomSheetBehavior?.state == BottomSheetBehavior.STATE_EXPANDED) BottomSheetBehavior.STATE_COLLAPSED else BottomSheetBehavior.STATE_EXPANDED
        }

        if (intent?.data != null && intent.data?.getQueryParameter("aid") != null) {
            val code: String? = intent.data?.getQueryParameter("aid")
            if (code != null) {
                // Clearing the data means the code is used only once, so a later resume with the
                // same intent does not log in again.
                intent.data = null
                LoginStateObserver.loginWithCode(this, code) { success ->
                    if (!success) {
                        Toast.makeText(this, getString(R.string.login_popup_not_valid), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        val realm = this.realm
        if (realm != null) {
            // Of all users, only those flagged current are kept and the first one is shown; if
            // none is current, the screen keeps its previous content.
            userSubscription = realm.where(User::class.java).findAll()?.asChangesetObservable()?.observeOn(AndroidSchedulers.mainThread())?.subscribe { users ->
                val currentUser = users.collection.filter { it.isCurrent }
                if (currentUser.isNotEmpty())
                    showWelcomeUser(currentUser[0])
            }
        }

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("currentItem", viewPager.currentItem)
    }

    override fun onToDoItemSelected(toDoItem: ToDoItem) {
        if (toDoItem.inspection?.isValid == true) {
            val intent = Intent(this@MainActivity, InspectionActivity::class.java)
            intent.putExtra("inspectionId", toDoItem.id)
            startActivity(intent)
        } else if (toDoItem.toolbox?.isValid == true) {
            val intent = Intent(this@MainActivity, ToolboxActivity::class.java)
            intent.putExtra("toolboxId", toDoItem.id)
            intent.putExtra("assignId", toDoItem.assignId)
            startActivity(intent)
        }
    }
}
