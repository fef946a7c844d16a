// Stand-in for the app's own server, which can't be had here, and for the Keycloak sign-in server,
// whose authorization codes it takes like login codes. It holds what a test or the start example
// gives it and answers from that, in process.
package nl.obdebex.android.server

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object Server {

    /**
     * The state that each login code opens: {"fullname": .., "toDoItems": [{"id", "assignId",
     * "title", "type": "inspection" or "toolbox"}]}.
     */
    val accounts = HashMap<String, JSONObject>()

    /** The FAQ categories: [{"id": .., "items": [..]}]. */
    val faqCategories = JSONArray()

    /** The push token registered for each session token. */
    val pushTokens = HashMap<String, String>()

    private val sessions = HashMap<String, String>()

    /** A new session token and the API URL for a code that opens an account, else null. */
    @Synchronized
    fun login(code: String): Pair<String, String>? = accounts[code]?.let {
        val token = UUID.randomUUID().toString()
        sessions[token] = code
        token to "https://enterprise.app.example/api"
    }

    @Synchronized
    fun state(token: String): String? = sessions[token]?.let { accounts[it]?.toString() }

    @Synchronized
    fun faq(): String = faqCategories.toString()

    @Synchronized
    fun registerPushToken(token: String, pushToken: String) {
        if (token in sessions) pushTokens[token] = pushToken
    }
}
