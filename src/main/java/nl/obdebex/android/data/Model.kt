/*
 * Holds the app-wide session token as a BehaviorSubject and copies the server's account state into
 * Realm. refreshState reads the token, fetches the state JSON and merges it into the current User
 * in one transaction. updateToken only records a push token in the settings, and
 * ActivityHelpers.setup sends it later.
 */
package nl.obdebex.android.data

import android.app.Application
import io.reactivex.subjects.BehaviorSubject
import io.realm.Realm
import nl.obdebex.android.model.objects.ToDoItem
import nl.obdebex.android.model.objects.Toolbox
import nl.obdebex.android.model.objects.User
import nl.obdebex.android.model.objects.inspection.Inspection
import nl.obdebex.android.server.Server
import nl.obdebex.android.utils.StorageHelper
import org.json.JSONObject

object Model {

    /**
     * These are settings keys for the latest push token and for whether that token has been
     * registered with the server.
     */
    const val PUSH_TOKEN = "push_token"
    const val SENT_TO_SERVER = "sent_to_server"

    /** The session token; "" when signed out. */
    val token: BehaviorSubject<String> = BehaviorSubject.createDefault("")

    /**
     * Pulls the signed-in user's state from the server into the current User. To-do items are
     * kept by id, so their local remarks and photos stay; items the server no longer lists go.
     */
    fun refreshState() {
        // Returns without any change when no token is held or the server gives no state.
        val state = JSONObject(Server.state(token.value ?: return) ?: return)
        val items = state.getJSONArray("toDoItems")
        Realm.getDefaultInstance().use { db ->
            db.executeTransaction { realm ->
                val user = realm.where(User::class.java).equalTo(User.ISCURRENT, true).findFirst()
                    ?: realm.copyToRealm(User().apply { isCurrent = true })
                user.fullname = state.getString("fullname")
                // For example, with local items 1 and 2 and a server list of 2 and 3, item 2 is
                // reused with its inspection, item 3 is new and item 1 is deleted.
                val kept = user.toDoItems.associateBy { it.id }
                val merged = (0 until items.length()).map { i ->
                    val json = items.getJSONObject(i)
                    (kept[json.getString("id")] ?: ToDoItem()).apply {
                        id = json.getString("id")
                        assignId = json.optString("assignId")
                        title = json.getString("title")
                        // Only a missing inspection or toolbox is created, so an existing one
                        // keeps its remark; any other type leaves both fields as they are.
                        when (json.optString("type")) {
                            "inspection" -> if (inspection == null) inspection = Inspection()
                            "toolbox" -> if (toolbox == null) toolbox = Toolbox()
                        }
                    }
                }
                (kept.values - merged).forEach { it.deleteFromRealm() }
                // Clearing and refilling the list puts the items in the server's order.
                user.toDoItems.clear()
                user.toDoItems.addAll(merged)
            }
        }
    }

    /** Saves a new push token, not yet sent; ActivityHelpers.setup registers it. */
    fun updateToken(application: Application, pushToken: String) {
        StorageHelper.settings(application).edit()
            .putString(PUSH_TOKEN, pushToken).putBoolean(SENT_TO_SERVER, false).apply()
    }
}
