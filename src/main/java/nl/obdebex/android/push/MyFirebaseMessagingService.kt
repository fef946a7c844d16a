/*
 * Receives Firebase push messages and token refreshes and turns messages into tray notifications.
 * onMessageReceived parses the data field "type" and hands the message, with a localized context,
 * to one of four handlers. Each handler formats localized strings from the notification's
 * localization arguments, or falls back to the plain title and body, and passes them to
 * showNotification. showNotification posts only while Model.token holds a non-empty value; it then
 * updates the launcher badge, reads the current user's name from Realm and posts with an id from a
 * counter shared by every instance in the process.
 */
package nl.obdebex.android.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import io.realm.Realm
import me.leolin.shortcutbadger.ShortcutBadger
import nl.obdebex.android.data.Model
import nl.obdebex.android.data.enums.NotificationType
import nl.obdebex.android.model.objects.User
import nl.obdebex.android.ui.dashboard.MainActivity
import nl.obdebex.android.utils.StorageHelper
import nl.obdebex.android.utils.parseEnum
import nl.obdebex.android.utils.safeLet
import nl.obdebex.android.wl.enterprise.R

class MyFirebaseMessagingService : FirebaseMessagingService() {
    companion object {
        /**
         * Pre-incremented before each post, so the first notification gets id 601, the next 602,
         * and a new one never replaces an earlier one; the count starts again at 600 in a new
         * process.
         */
        private var notificationId = 600
    }

    /**
     * Shows a localized notification for a new inspection, or the plain notification if the arguments are missing
     */
    private fun handleNewInspection(context: Context, remoteMessage: RemoteMessage) {
        // The title and body argument arrays are spread into the format arguments of the string
        // resources; isDispatched is Unit when the lambda ran and null otherwise.
        val isDispatched = safeLet(remoteMessage.notification?.titleLocalizationArgs, remoteMessage.notification?.bodyLocalizationArgs) { title, text ->
            showNotification(
                context.getString(R.string.notification_title_NEW_INSPECTION, *title),
                context.getString(R.string.notification_body_NEW_INSPECTION, *text),
                remoteMessage
            )
        }

        // Only a null result falls back; if showNotification returns early for lack of a token,
        // its result is still Unit, so the fallback is not tried either.
        if(isDispatched == null) {
            handleFallback(remoteMessage)
        }
    }

    /**
     * Shows a localized notification for a new toolbox, or the plain notification if the arguments are missing
     */
    private fun handleNewToolbox(context: Context, remoteMessage: RemoteMessage) {
        var isDispatched = safeLet(remoteMessage.notification?.titleLocalizationArgs, remoteMessage.notification?.bodyLocalizationArgs) { title, text ->
            showNotification(
                context.getString(R.string.notification_title_NEW_TOOLBOX, *title),
                context.getString(R.string.notification_body_NEW_TOOLBOX, *text),
                remoteMessage
            )
        }

        if(isDispatched == null) {
            handleFallback(remoteMessage)
        }
    }

    /**
     * Shows a localized inspection reminder, or the plain notification if the arguments are missing
     */
    private fun handleReminderInspection(context: Context, remoteMessage: RemoteMessage) {
        // Reminder titles take no format arguments, so only the body arguments decide whether the
        // localized path is used.
        var isDispatched = safeLet(remoteMessage.notification?.bodyLocalizationArgs) { text ->
            showNotification(
                context.getString(R.string.notification_title_REMINDER_INSPECTION),
                context.getString(R.string.notification_body_REMINDER_INSPECTION, *text),
                remoteMessage
            )
        }

        if(isDispatched == null) {
            handleFallback(remoteMessage)
        }
    }

    /**
     * Shows a localized toolbox reminder, or the plain notification if the arguments are missing
     */
    private fun handleReminderToolbox(context: Context, remoteMessage: RemoteMessage) {
        var isDispatched = safeLet(remoteMessage.notification?.bodyLocalizationArgs) { text ->
            showNotification(
                context.getString(R.string.notification_title_REMINDER_TOOLBOX),
                context.getString(R.string.notification_body_REMINDER_TOOLBOX, *text),
                remoteMessage
            )
        }

        if(isDispatched == null) {
            handleFallback(remoteMessage)
        }
    }

    /**
     * Fallback implementation just displays what is given
     */
    private fun handleFallback(remoteMessage: RemoteMessage) {
        // When title or body is absent the lambda does not run and no notification is shown for
        // the message.
        safeLet(remoteMessage.notification?.title, remoteMessage.notification?.body) { title, text ->
            showNotification(title, text, remoteMessage)
        }
    }

    /**
     * Displays a notification in the notification tray
     */
    private fun showNotification(title: String, text: String, remoteMessage: RemoteMessage) {

        // Sits before the badge, Realm read and counter increment, so without a token none of
        // those side effects happen.
        if (Model.token.value.isNullOrEmpty()) {
            return
        }

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notificationIntent = Intent(this@MyFirebaseMessagingService, MainActivity::class.java)
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Every notification uses the same request code and an equal intent, so they share one
        // PendingIntent and each opens MainActivity.
        val pendingNotificationIntent = PendingIntent.getActivity(
            this@MyFirebaseMessagingService,
            5553,
            notificationIntent,
            0
        )

        // A missing type becomes "obdebex", which lands in the default group below.
        val notificationType = remoteMessage.data["type"] ?: "obdebex"
        val largeIcon = BitmapFactory.decodeResource(this@MyFirebaseMessagingService.resources, R.mipmap.ic_launcher_round)
        Model.refreshState()
        // Example: with the counter at 600 this yields 601, the id passed to notify.
        val incrementedCount = ++notificationId

        val badge: String? = remoteMessage.data["badge"]
        var appBadge: Int = 0

        // Example: badge "3" sets the launcher count and setNumber to 3; "abc" throws on the first
        // toInt, so applyCount is skipped, the exception is swallowed and appBadge stays 0.
        if(badge != null) {
            try {
                ShortcutBadger.applyCount(this@MyFirebaseMessagingService, badge.toInt())
                appBadge = badge.toInt()
            } catch (e: NumberFormatException) {
                //ignore
            }
        }
        // The default Realm is opened only to read the current user's fullname and closed right
        // after; with no current user the content info is null.
        var notificationsDb = Realm.getDefaultInstance();
        var userForNotification = if (notificationsDb != null) {
            notificationsDb.where(User::class.java)?.equalTo(User.ISCURRENT, true)?.findFirst()?.fullname
        } else {
            ""
        }
        notificationsDb?.close()

        val notificationBuilder = NotificationCompat.Builder(this@MyFirebaseMessagingService, "ObdeBex")
            .setColor(ContextCompat.getColor(this@MyFirebaseMessagingService, R.color.colorAccent))
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_EVENT)
            .setContentIntent(pendingNotificationIntent)
            .setContentTitle(title)
            .setLights(
                ContextCompat.getColor(this@MyFirebaseMessagingService, R.color.colorPrimary),
                2000,
                1000
            )
            .setLargeIcon(largeIcon)
            .setContentInfo(userForNotification)
            .setShowWhen(true)
            .setGroup(
                when(notificationType) {
                    "new_toolbox", "new_werkplekinspectie" -> notificationType
                    else -> "obdebex"
                }
            )
            .setWhen(System.currentTimeMillis())
            .setSound(null)
            .setNumber(appBadge)
            .setSmallIcon(R.drawable.notification_icon)
            .apply {
                // A blank body leaves the notification with only a title and no expandable text.
                if (text.isNotBlank()) {
                    setContentText(text)
                    setStyle(NotificationCompat.BigTextStyle().bigText(text))
                }
            }

        // Channels exist from Android O on; recreating "ObdeBex" on every post keeps working
        // because the platform leaves an existing channel's user settings as they are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("ObdeBex", "Example App", NotificationManager.IMPORTANCE_DEFAULT)
            channel.description = "Example App"
            notificationManager.createNotificationChannel(channel)
        }
        notificationManager.notify(incrementedCount, notificationBuilder.build())
    }

    /**
     * The service's base context is replaced by the localized one; a null context skips super
     * entirely.
     */
    override fun attachBaseContext(newBase: Context?) {
        if (newBase != null) {
            super.attachBaseContext(StorageHelper.localize(newBase))
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.from)
        // Handlers read their strings through this context, so notification text follows the
        // language chosen by StorageHelper rather than the device default.
        val localizedContext = StorageHelper.localize(this@MyFirebaseMessagingService.baseContext)

        // Every branch returns, so the log line below is reached only when the type does not parse
        // to a NotificationType.
        parseEnum(NotificationType::class.java, remoteMessage.data["type"])?.let {
            when(it) {
                NotificationType.NEW_INSPECTION -> {
                    this@MyFirebaseMessagingService.handleNewInspection(localizedContext, remoteMessage)
                    return
                }
                NotificationType.REMINDER_INSPECTION -> {
                    this@MyFirebaseMessagingService.handleReminderInspection(localizedContext, remoteMessage)
                    return
                }
                NotificationType.NEW_TOOLBOX -> {
                    this@MyFirebaseMessagingService.handleNewToolbox(localizedContext, remoteMessage)
                    return
                }
                NotificationType.REMINDER_TOOLBOX -> {
                    this@MyFirebaseMessagingService.handleReminderToolbox(localizedContext, remoteMessage)
                    return
                }
            }
        }
        Log.d("MyFirebaseMsgService", "Invalid message received")
    }

    override fun onNewToken(newToken: String) {
        Log.d("MyFirebaseMsgService", "Refreshed token")
        // The application context is passed rather than the service, so Model.updateToken gets a
        // context that outlives this service instance.
        Model.updateToken(this@MyFirebaseMessagingService.application, newToken)
    }
}
