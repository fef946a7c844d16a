/*
 * Helpers for Robolectric tests that reset shared JVM state, seed server accounts, start
 * MainActivity with or without a login link, advance the main looper, find and click views by
 * text, and record badge broadcasts.
 */
package nl.obdebex.android

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.realm.Realm
import nl.obdebex.android.server.Server
import nl.obdebex.android.session.LoginStateObserver
import nl.obdebex.android.ui.dashboard.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Empties what outlives a test in the JVM: the server stand-in, Realm's store and listeners, and the session. */
fun resetApp() {
    Server.accounts.clear()
    Server.pushTokens.clear()
    // The FAQ array is emptied in place by removing its first entry until none is left.
    while (Server.faqCategories.length() > 0) Server.faqCategories.remove(0)
    Realm.store.clear()
    Realm.listeners.clear()
    // Resetting through setSession also sets Model.token back to "".
    LoginStateObserver.setSession(LoginStateObserver.Session("", ""))
}

/** An account on the server stand-in with a to-do item of each type given ("" for neither). */
fun addAccount(code: String, fullname: String, vararg types: String): JSONObject = JSONObject()
    .put("fullname", fullname)
    .put("toDoItems", JSONArray(types.mapIndexed { i, type ->
        JSONObject().put("id", "$i").put("assignId", "a$i").put("title", "Item $i").put("type", type)
    }))
    .also { Server.accounts[code] = it }

/** Starts the launcher as Android does, with the login link of [code] when given. */
fun launchMain(code: String? = null): MainActivity = startMain(code).get()

/** As launchMain, giving the controller that drives the activity's lifecycle. */
fun startMain(code: String? = null): ActivityController<MainActivity> {
    // Without a code the intent carries no data, so the app sees a plain launch.
    val link = code?.let { Uri.parse("https://enterprise.app.example/login?aid=$it") }
    // setup drives create, start and resume, and idle then runs the work those steps posted.
    return Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, link)).setup()
        .also { idle() }
}

/**
 * With the default of 0, only tasks already due run; a larger value advances the clock and runs
 * the tasks due by then.
 */
fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Clicks the visible view that shows [text]. */
fun View.clickText(text: String) = find { it is TextView && it.text.toString() == text }!!.performClick()

/**
 * The search is depth first, checking a view before its children, and returns the first match or
 * null.
 */
fun View.find(predicate: (View) -> Boolean): View? = if (predicate(this)) this else
    (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).find(predicate) } }

/** Plays a launcher that takes badge counts; gives the counts that the app sends it. */
fun launcherBadges(): () -> List<Int> {
    val app = RuntimeEnvironment.getApplication()
    val receiver = ComponentName("launcher.example", "launcher.example.BadgeReceiver")
    // A receiver registered for the badge action lets queries for that action find a handler.
    shadowOf(app.packageManager).addOrUpdateReceiver(ActivityInfo().apply { packageName = receiver.packageName; name = receiver.className })
    shadowOf(app.packageManager).addIntentFilterForReceiver(receiver, IntentFilter(BADGE_ACTION))
    // The returned function reads all broadcasts sent so far on each call, and -1 marks a
    // broadcast without a count.
    return { shadowOf(app).broadcastIntents.filter { it.action == BADGE_ACTION }.map { it.getIntExtra("badge_count", -1) } }
}

private const val BADGE_ACTION = "android.intent.action.BADGE_COUNT_UPDATE"
