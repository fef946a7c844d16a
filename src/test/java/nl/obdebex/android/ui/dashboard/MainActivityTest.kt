/*
 * Runs the dashboard under Robolectric against the test server filled by addAccount. That server
 * holds a login code, a display name and one to-do item per trailing argument, as the page counts
 * show. Tests launch the dashboard with or without a code, then check where the user is sent,
 * which pages, texts and badges show, and how Model.refreshState changes them. Several checks read
 * Robolectric's queue of started activities, which nextStartedActivity pops one entry at a time,
 * so earlier starts are cleared before the start under test. idle runs pending main-thread work
 * before each assertion that depends on observers or animations.
 */
package nl.obdebex.android.ui.dashboard

import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import io.realm.Realm
import nl.obdebex.android.addAccount
import nl.obdebex.android.clickText
import nl.obdebex.android.data.Model
import nl.obdebex.android.find
import nl.obdebex.android.idle
import nl.obdebex.android.launchMain
import nl.obdebex.android.launcherBadges
import nl.obdebex.android.model.objects.Remark
import nl.obdebex.android.model.objects.ToDoItem
import nl.obdebex.android.resetApp
import nl.obdebex.android.startMain
import nl.obdebex.android.server.Server
import nl.obdebex.android.ui.dashboard.completed.DashboardFragment
import nl.obdebex.android.ui.help.HelpActivity
import nl.obdebex.android.ui.incident.IncidentOverviewActivity
import nl.obdebex.android.ui.inspection.InspectionActivity
import nl.obdebex.android.ui.inspection.public_.PublicInspectionsActivity
import nl.obdebex.android.ui.intro.IntroActivity
import nl.obdebex.android.ui.settings.SettingsActivity
import nl.obdebex.android.ui.toolbox.ToolboxActivity
import nl.obdebex.android.wl.enterprise.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun setUp() = resetApp()

    /**
     * Reads a TextView of the dashboard as a plain string, for equality checks.
     */
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun `a new user goes to the intro, and the login link greets them with a page a to-do item`() {
        // Taken before the launch, so the list of badges it returns covers every update the
        // dashboard sends.
        val badges = launcherBadges()
        addAccount("CODE", "Ann Smith", "inspection", "toolbox")
        val activity = launchMain("CODE")

        // A first sign-in goes on to the intro, and the valid code shows no failure toast. The two
        // trailing arguments give two pages and hide the empty-state text.
        assertEquals(IntroActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertFalse(ShadowToast.showedToast(activity.getString(R.string.login_popup_not_valid)))
        assertEquals("Welcome Ann Smith", activity.text(R.id.welcomeText))
        assertEquals(2, activity.findViewById<ViewPager>(R.id.viewPager).adapter!!.count)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.noContentText).visibility)

        // Each change of the list refreshes the pager and the launcher badge.
        addAccount("CODE", "Ann Smith", "inspection", "toolbox", "toolbox")
        // A third item on the server reaches the dashboard only through the refresh. After idle,
        // the pager has 3 pages and the latest badge is 3.
        Model.refreshState()
        idle()
        assertEquals(3, activity.findViewById<ViewPager>(R.id.viewPager).adapter!!.count)
        assertEquals(3, badges().last())
    }

    @Test
    fun `an unknown login code logs nobody in`() {
        // WRONG matches no account, so the token stays empty, the name in the greeting is blank
        // and the not-valid toast shows.
        val activity = launchMain("WRONG")
        assertEquals("", Model.token.value)
        assertEquals("Welcome ", activity.text(R.id.welcomeText))
        assertEquals(activity.getString(R.string.login_popup_not_valid), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun `resuming leaves no database open, and a closed dashboard no longer follows the list`() {
        val badges = launcherBadges()
        addAccount("CODE", "Ann", "inspection")
        val dashboard = startMain("CODE")
        // Counts the open Realm instances after startup. Two pause and resume cycles must leave
        // that count unchanged, so every instance opened on resume is closed again.
        val open = Realm.openInstances.get()
        dashboard.pause().resume().pause().resume()
        idle()
        assertEquals(open, Realm.openInstances.get())

        // After destroy, a refresh that adds a second item must send no further badge, so the
        // number of badges sent stays where it was.
        dashboard.pause().stop().destroy()
        val sent = badges().size
        addAccount("CODE", "Ann", "inspection", "toolbox")
        Model.refreshState()
        idle()
        assertEquals(sent, badges().size)
    }

    @Test
    fun `a user without to-do items sees the empty state`() {
        // With no trailing arguments there are no to-do items, so both the empty-state text and
        // the empty-state image show.
        addAccount("CODE", "Ann")
        val activity = launchMain("CODE")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.noContentText).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.noContentImage).visibility)
    }

    @Test
    fun `a returning user registers the push token once and gets a fresh state`() {
        addAccount("CODE", "Ann", "inspection")
        // The first launch starts the intro. Clearing it lets the later null check see only what
        // the second launch starts.
        shadowOf(launchMain("CODE")).clearNextStartedActivities()
        Model.updateToken(RuntimeEnvironment.getApplication(), "push-1")
        // The server's name changes after the session is saved, so the greeting can only show it
        // if the state is fetched again.
        addAccount("CODE", "Ann Smith", "inspection")

        // A launch without a code uses the saved session: it starts no intro, registers the stored
        // token push-1 with the server and shows the new name.
        val activity = launchMain()
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("push-1", Server.pushTokens.values.single())
        assertEquals("Welcome Ann Smith", activity.text(R.id.welcomeText))
        // After the server's record is emptied, another launch registers nothing, so a token
        // already registered is not sent again.
        Server.pushTokens.clear()
        launchMain()
        assertEquals(0, Server.pushTokens.size)
    }

    @Test
    fun `tapping a page opens its inspection or toolbox, and an item with neither opens nothing`() {
        // The empty fourth argument makes an item with neither an inspection nor a toolbox. The
        // items show as Item 0, Item 1 and Item 2.
        addAccount("CODE", "Ann", "inspection", "toolbox", "")
        val activity = launchMain("CODE")
        shadowOf(activity).clearNextStartedActivities()
        val pager = activity.findViewById<ViewPager>(R.id.viewPager)

        pager.clickText("Item 0")
        val inspection = shadowOf(activity).nextStartedActivity
        assertEquals(InspectionActivity::class.java.name, inspection.component!!.className)
        // The inspection id comes from the tapped item, here 0.
        assertEquals("0", inspection.getStringExtra("inspectionId"))

        // Setting the page and then idling lets the pager create that page before its text is
        // clicked.
        pager.currentItem = 1
        idle()
        pager.clickText("Item 1")
        val toolbox = shadowOf(activity).nextStartedActivity
        assertEquals(ToolboxActivity::class.java.name, toolbox.component!!.className)
        assertEquals("1", toolbox.getStringExtra("toolboxId"))
        // A toolbox item also passes its assignment id, a1 for item 1.
        assertEquals("a1", toolbox.getStringExtra("assignId"))

        pager.currentItem = 2
        idle()
        pager.clickText("Item 2")
        // Tapping the third item, which has neither an inspection nor a toolbox, starts nothing.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun `the bottom sheet toggles from its icon, follows in colour and icon, and back collapses it`() {
        addAccount("CODE", "Ann")
        val activity = launchMain("CODE")
        val behavior = BottomSheetBehavior.from(activity.findViewById<View>(R.id.bottomSheet))
        val sheet = activity.supportFragmentManager.fragments.filterIsInstance<DashboardFragment>().single()
        val appBar = sheet.requireView().findViewById<View>(R.id.appBar)

        // The toolbar's image button toggles the sheet, and idle(1000) lets the sheet's animation
        // settle before its state is read.
        sheet.getToolbar()!!.find { it is android.widget.ImageButton }!!.performClick()
        idle(1000)
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, behavior.state)
        // When expanded, the app bar takes the afgeronde_items_tabs_background colour.
        assertEquals(activity.getColor(R.color.afgeronde_items_tabs_background), (appBar.background as android.graphics.drawable.ColorDrawable).color)

        // The first back press only collapses the open sheet, which puts the app bar back on
        // colorAccent. The second back press finishes the activity.
        activity.onBackPressed()
        idle(1000)
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, behavior.state)
        assertEquals(activity.getColor(R.color.colorAccent), (appBar.background as android.graphics.drawable.ColorDrawable).color)
        activity.onBackPressed()
        assert(activity.isFinishing)
    }

    @Test
    fun `the menu opens its screens`() {
        val activity = launchMain()
        shadowOf(activity).clearNextStartedActivities()
        // Each menu item must start its own screen. Popping the queue once per click keeps one
        // item's start from being read for another.
        mapOf(
            R.id.menu_incidentmeldingen to IncidentOverviewActivity::class.java,
            R.id.menu_settings to SettingsActivity::class.java,
            R.id.menu_help to HelpActivity::class.java,
            R.id.menu_public_inspections to PublicInspectionsActivity::class.java
        ).forEach { (item, screen) ->
            shadowOf(activity).clickMenuItem(item)
            assertEquals(screen.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun `a refresh keeps an item's remark and drops the items the server no longer lists`() {
        addAccount("CODE", "Ann", "inspection", "toolbox")
        launchMain("CODE")
        // One Realm instance is held across the refresh, so the managed object can still be
        // compared afterwards.
        val realm = Realm.getDefaultInstance()
        val item = realm.where(ToDoItem::class.java).equalTo(ToDoItem.ID, "0").findFirst()!!
        // This remark is written only on the device; the server's copy of the item has none.
        realm.executeTransaction { item.inspection!!.remark = Remark().apply { text = "Loose cable" } }

        addAccount("CODE", "Ann", "inspection")
        // The server now lists only item 0. The refresh keeps the same managed object with its
        // remark and deletes item 1.
        Model.refreshState()
        assertSame(item, realm.where(ToDoItem::class.java).equalTo(ToDoItem.ID, "0").findFirst())
        assertEquals("Loose cable", item.inspection!!.remark!!.text)
        assertNull(realm.where(ToDoItem::class.java).equalTo(ToDoItem.ID, "1").findFirst())
    }
}
