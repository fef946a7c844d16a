/*
 * Runs the app end to end under Robolectric. It gives the server a sample account with one
 * inspection and one toolbox to-do, plus one FAQ category. It then opens that account's login link
 * through the activity the package resolves for it. Last, it prints every visible text and writes
 * a PNG of the window.
 */
package nl.obdebex.android

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import nl.obdebex.android.server.Server
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README): does the host's part. The server stand-in gets a sample account and FAQ, and
 * the account's login link is opened as Android opens it; the screen's texts are printed and a
 * screenshot is written to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {

    @Test
    fun start() {
        Server.accounts["SAMPLE"] = JSONObject("""{"fullname": "Sam Sample", "toDoItems": [
            {"id": "1", "assignId": "a1", "title": "Inspect the warehouse", "type": "inspection"},
            {"id": "2", "assignId": "a2", "title": "Toolbox: working at height", "type": "toolbox"}]}""")
        Server.faqCategories.put(JSONObject("""{"id": "login", "items": ["Where is my login link?"]}"""))

        val context = RuntimeEnvironment.getApplication()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://enterprise.app.example/login?aid=SAMPLE"))
            .setPackage(context.packageName)
        // Resolving the intent finds the activity whose filter accepts the link, so the test
        // follows the manifest rather than naming a screen.
        val launcher = context.packageManager.resolveActivity(link, 0)!!.activityInfo
        val activity = Robolectric.buildActivity(Class.forName(launcher.name) as Class<android.app.Activity>, link).setup().get()
        // Idling the main looper runs the posted work, so the screen has settled before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle()

        val root = activity.window.decorView
        printTexts(root)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The target directory must already exist, because opening an output stream does not
        // create parent directories.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start.png")
    }

    private fun printTexts(view: View) {
        // A hidden view is skipped together with all of its children.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println(view.text)
        // The walk is depth first, so texts print in layout order.
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
