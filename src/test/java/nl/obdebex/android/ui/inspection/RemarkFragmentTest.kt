/*
 * Exercises the remark screen of an inspection to-do. Setup signs in, taps the first dashboard
 * page and builds InspectionActivity from the intent that tap started, so the screen gets the same
 * extras it would in the app. Assertions read the remark back from Realm after each action, so
 * edits, photos and deletion are checked where they are stored, not only on screen. Robolectric
 * does not lay out the photo strip, a RecyclerView, on its own, so tile measures and lays it out
 * before fetching a view holder. Position 0 is the add tile whenever the remark can still be
 * edited.
 */
package nl.obdebex.android.ui.inspection

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.Switch
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import io.realm.Realm
import nl.obdebex.android.addAccount
import nl.obdebex.android.clickText
import nl.obdebex.android.find
import nl.obdebex.android.idle
import nl.obdebex.android.launchMain
import nl.obdebex.android.model.objects.Remark
import nl.obdebex.android.model.objects.ToDoItem
import nl.obdebex.android.resetApp
import nl.obdebex.android.ui.shared.photofullscreenslider.FullScreenPhotoSliderActivity
import nl.obdebex.android.ui.shared.photoselection.PhotoPickerView
import nl.obdebex.android.ui.shared.photoselection.TestActivity
import nl.obdebex.android.wl.enterprise.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The remark screen as the dashboard opens it for an inspection to-do. */
@RunWith(RobolectricTestRunner::class)
class RemarkFragmentTest {

    /**
     * Replaced by every call to open, so a test that reopens the screen works on the new one.
     */
    private lateinit var activity: InspectionActivity

    @Before
    fun open() {
        resetApp()
        addAccount("CODE", "Ann", "inspection")
        val main = launchMain("CODE")
        shadowOf(main).clearNextStartedActivities()
        main.findViewById<View>(R.id.viewPager).clickText("Item 0")
        // Built with the intent the dashboard started, which carries the inspection id of item 0.
        activity = Robolectric.buildActivity(InspectionActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        idle()
    }

    /**
     * Queried fresh on every read. The chain of !! fails the test if the screen never created a
     * remark for the inspection.
     */
    private val remark get() = Realm.getDefaultInstance().where(ToDoItem::class.java).findFirst()!!.inspection!!.remark!!
    private val picker get() = activity.findViewById<PhotoPickerView>(R.id.photoPicker)

    /**
     * idle(500) lets pending adapter updates land, and the fixed 1000 by 200 layout makes the
     * strip bind holders for its visible positions.
     */
    private fun tile(position: Int, strip: RecyclerView = picker): View {
        idle(500)
        strip.measure(0, 0)
        strip.layout(0, 0, 1000, 200)
        return strip.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Picks an image through the add tile, as the system picker hands it back. */
    private fun addPhoto() {
        // Tile 0 is the add tile, and it starts a content picker for any image type.
        tile(0).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        assertEquals("image/*", pick.intent.type)
        // A real 8 by 8 PNG is written to disk, because the screen reads the picked file.
        val image = File.createTempFile("picked", ".png")
        image.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Hands the file's Uri back as the result of the picker request that was just started.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
    }

    @Test
    fun `typing and the switch write the remark`() {
        assertEquals("Item 0", activity.findViewById<android.widget.TextView>(R.id.remarkTitle).text.toString())
        activity.findViewById<EditText>(R.id.remarkText).setText("Loose cable")
        activity.findViewById<Switch>(R.id.unsafeSwith).performClick()
        // Both changes are stored at once, without any save action.
        assertEquals("Loose cable", remark.text)
        assertTrue(remark.isUnsafe)
    }

    @Test
    fun `a picked image is copied in and shows, a tap opens it full screen, and a long press deletes it`() {
        addPhoto()
        val photo = remark.photos.single()
        // The stored path lies under the app's files directory and exists, so the picked image was
        // copied in. The strip then holds the add tile and the photo.
        assertTrue(photo.file!!.startsWith(activity.filesDir.path) && File(photo.file!!).exists())
        assertEquals(2, picker.adapter!!.itemCount)

        tile(1).performClick()
        val full = shadowOf(activity).nextStartedActivity
        assertEquals(FullScreenPhotoSliderActivity::class.java.name, full.component!!.className)
        // The photo at strip position 1 opens as index 0 of the photo list, because the add tile
        // is not a photo.
        assertEquals(arrayListOf(photo.file), full.getStringArrayListExtra("intent_photos"))
        assertEquals(0, full.getIntExtra("intent_current_photo", -1))

        // A long press asks for confirmation. The negative button keeps the photo; the positive
        // button deletes both the record and its file, leaving only the add tile.
        tile(1).performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(1, remark.photos.size)
        tile(1).performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(0, remark.photos.size)
        assertFalse(File(photo.file!!).exists())
        assertEquals(1, picker.adapter!!.itemCount)
    }

    @Test
    fun `delete clears the remark and its photos and closes, and the close icon closes after its delay`() {
        addPhoto()
        val file = File(remark.photos.single().file!!)
        activity.findViewById<EditText>(R.id.remarkText).setText("Loose cable")
        val toolbar = activity.findViewById<Toolbar>(R.id.remarkToolbar)
        // The delete action clears the text and the photos, removes the copied file and finishes
        // the screen.
        toolbar.menu.performIdentifierAction(R.id.menu_delete, 0)
        assertNull(remark.text)
        assertTrue(remark.photos.isEmpty() && !file.exists())
        assertTrue(activity.isFinishing)

        // Reopening gives a fresh screen. On it, the close icon does not finish the screen at
        // once, but does within 300 ms.
        open()
        activity.findViewById<Toolbar>(R.id.remarkToolbar).find { it is android.widget.ImageButton }!!.performClick()
        assertFalse(activity.isFinishing)
        idle(300)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun `a completed remark is read-only, and the options hide the app bar and the text`() {
        addPhoto()
        // A completed remark with the app bar and the text input hidden, bound to the same remark
        // and swapped into the container.
        val fragment = RemarkFragment.create(hideAppBar = true, completed = true, showTextInput = false)
        fragment.bind(remark = remark)
        activity.supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commitNow()

        // Read-only means the text has no key listener and the switch ignores clicks. The strip
        // holds only the photo, with no add tile, and its long press is not handled.
        assertNull(activity.findViewById<EditText>(R.id.remarkText).keyListener)
        assertFalse(activity.findViewById<View>(R.id.unsafeSwith).isClickable)
        assertEquals(1, picker.adapter!!.itemCount)
        assertFalse(tile(0).performLongClick())
        // Hiding the app bar also hides the title, and showTextInput false hides the input layout.
        listOf(R.id.remarkAppBarLayout, R.id.remarkTitle, R.id.textInputLayout).forEach {
            assertEquals(View.GONE, activity.findViewById<View>(it).visibility)
        }
    }

    @Test
    fun `the photo strip hides while the keyboard shows`() {
        // The keyboard leaves half of the window visible.
        val root = activity.window.decorView
        // Laying the root out at twice its height leaves half of it visible, which hides the
        // strip. Dispatching the global layout is what runs the screen's listener, and laying out
        // at the original height brings the strip back.
        val height = root.height
        root.layout(0, 0, root.width, height * 2)
        root.viewTreeObserver.dispatchOnGlobalLayout()
        assertEquals(View.GONE, picker.visibility)
        root.layout(0, 0, root.width, height)
        root.viewTreeObserver.dispatchOnGlobalLayout()
        assertEquals(View.VISIBLE, picker.visibility)
    }

    @Test
    fun `the test screen shows its large picker with the add tile and closes its database`() {
        // Counts the open Realm instances before this screen starts, so its teardown can be
        // checked.
        val open = Realm.openInstances.get()
        val screen = Robolectric.buildActivity(TestActivity::class.java).setup()
        val test = screen.get()
        val picker = test.findViewById<RecyclerView>(R.id.photoPickerView)
        assertEquals(1, picker.adapter!!.itemCount)
        // The only item is the add tile, sized with the large photo-selection dimension.
        assertEquals(test.resources.getDimensionPixelSize(R.dimen.photo_selection_size_large), tile(0, picker).layoutParams.height)
        // Destroying the screen returns the number of open Realm instances to where it started.
        screen.pause().stop().destroy()
        assertEquals(open, Realm.openInstances.get())
    }
}
