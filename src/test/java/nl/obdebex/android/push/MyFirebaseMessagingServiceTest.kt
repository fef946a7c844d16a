/*
 * Drives the push messaging service the way FCM would: each test builds a RemoteMessage from a
 * Bundle, hands it to a freshly created service, and then reads back what Robolectric's
 * notification manager holds. The setup gives every test a signed-in session for login code CODE.
 * The third test shows the service needs that session, because once the settings are dropped
 * nothing new shows. The checks cover the localized title and body chosen by the type data entry,
 * grouping, numbering, launcher badges, the saved language and the handling of a new token.
 */
package nl.obdebex.android.push

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import nl.obdebex.android.addAccount
import nl.obdebex.android.launchMain
import nl.obdebex.android.launcherBadges
import nl.obdebex.android.resetApp
import nl.obdebex.android.server.Server
import nl.obdebex.android.ui.dashboard.MainActivity
import nl.obdebex.android.utils.StorageHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The messaging service as the host runs it, with messages as FCM hands them on. */
@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter rather than a stored value, so every read returns the notifications posted up to
     * that moment.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun signIn() {
        // Each test starts from resetApp and then signs in with the code, so the service has a
        // session to show notifications for.
        resetApp()
        addAccount("CODE", "Ann Smith", "inspection")
        launchMain("CODE")
    }

    /**
     * Builds the payload with the notification keys RemoteMessage reads for title, body and their
     * localization arguments, plus the data entries type and badge. A null argument leaves that
     * key's value null, which is what getString also returns for a key the server never sent.
     */
    private fun receive(type: String?, title: String? = "Title", body: String? = "Body", titleArgs: String? = null,
                        bodyArgs: String? = null, badge: String? = null) {
        val bundle = Bundle().apply {
            putString("gcm.n.e", "1")
            putString("gcm.n.title", title)
            putString("gcm.n.body", body)
            putString("gcm.n.title_loc_args", titleArgs)
            putString("gcm.n.body_loc_args", bodyArgs)
            putString("type", type)
            putString("badge", badge)
        }
        // Builds a new service for each message through Robolectric, so its onCreate runs before
        // onMessageReceived is called directly.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(bundle))
    }

    /**
     * These read the title and text that the notification builder put into the extras.
     */
    private val Notification.title get() = extras.getString(NotificationCompat.EXTRA_TITLE)
    private val Notification.text get() = extras.getString(NotificationCompat.EXTRA_TEXT)

    @Test
    fun `each type shows its localized notification, numbered and grouped, that opens the dashboard`() {
        val badges = launcherBadges()
        // The argument arrays are JSON, as FCM passes them. For example, title args Hall 1 make
        // the new-inspection title New inspection: Hall 1, and badge 4 becomes both the
        // notification's number and the first launcher badge.
        receive("new_werkplekinspectie", titleArgs = "[\"Hall 1\"]", bodyArgs = "[\"the hall\"]", badge = "4")
        receive("new_toolbox", titleArgs = "[\"Ladders\"]", bodyArgs = "[\"it\"]")
        receive("reminder_werkplekinspectie", bodyArgs = "[\"Hall 1\"]")
        receive("reminder_toolbox", bodyArgs = "[\"Ladders\"]")

        val shown = notifications
        assertEquals(listOf("New inspection: Hall 1", "New toolbox: Ladders", "Inspection reminder", "Toolbox reminder"), shown.map { it.title })
        assertEquals(listOf("Inspect the hall", "Read it", "Inspection Hall 1 is still open", "Toolbox Ladders is still open"), shown.map { it.text })
        // New items are grouped by their own type, while both reminders share the obdebex group.
        assertEquals(listOf("new_werkplekinspectie", "new_toolbox", "obdebex", "obdebex"), shown.map { it.group })
        val first = shown[0]
        assertEquals(4, first.number)
        assertEquals(4, badges().first())
        assertEquals("Ann Smith", first.extras.getString(NotificationCompat.EXTRA_INFO_TEXT))
        // Looking up the notification's channel id must find the ObdeBex channel, so the channel
        // exists by the time the notification is posted.
        assertEquals("ObdeBex", app.getSystemService(NotificationManager::class.java).getNotificationChannel(first.channelId).id)
        assertEquals(MainActivity::class.java.name, shadowOf(first.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun `without arguments the message's own title and body show, and without either nothing does`() {
        receive("new_werkplekinspectie", title = "Plain title", body = "Plain body")
        // This reminder has no title and no body arguments, so it shows nothing and the list holds
        // only the first notification.
        receive("reminder_toolbox", title = null)
        assertEquals(listOf("Plain title" to "Plain body"), notifications.map { it.title to it.text })
    }

    @Test
    fun `nothing shows for an unknown type or without a session, and a non-numeric badge is ignored`() {
        receive("unknown")
        receive(null)
        receive("new_toolbox", badge = "many")
        // Only the last of the three messages shows, and its non-numeric badge leaves the number
        // at 0.
        assertEquals(listOf(0), notifications.map { it.number })

        // Clearing the settings and launching without a code drops the session, so the next
        // message adds nothing and the count stays at 1.
        StorageHelper.settings(app).edit().clear().commit()
        launchMain()
        receive("new_toolbox")
        assertEquals(1, notifications.size)
    }

    @Test
    fun `the strings follow the language saved in the settings`() {
        // With language nl saved, the reminder uses the Dutch strings and puts the argument into
        // them.
        StorageHelper.settings(app).edit().putString("language", "nl").commit()
        receive("reminder_werkplekinspectie", bodyArgs = "[\"Hal 1\"]")
        assertEquals("Herinnering inspectie" to "Inspectie Hal 1 staat nog open", notifications.single().let { it.title to it.text })
    }

    @Test
    fun `a new token is saved and registered with the server once the dashboard starts`() {
        // Here the token is only stored; the server gets it when the dashboard next launches.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onNewToken("push-2")
        assertTrue(Server.pushTokens.isEmpty())
        launchMain()
        assertEquals("push-2", Server.pushTokens.values.single())
    }
}
