/*
 * Checks the full-screen slider and Photo.display using Robolectric's native graphics, so bitmaps
 * are really encoded and decoded and keep their sizes. Local photos are JPEG files written by jpeg
 * with a chosen EXIF orientation, and shown passes one to display and returns what ends up in an
 * ImageView. Remote photos go through Glide, and their pending request is read off the view to
 * check its URL and headers.
 */
package nl.obdebex.android.ui.shared.photofullscreenslider

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import androidx.exifinterface.media.ExifInterface
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.request.Request
import nl.obdebex.android.addAccount
import nl.obdebex.android.data.Model
import nl.obdebex.android.idle
import nl.obdebex.android.launchMain
import nl.obdebex.android.model.objects.Photo
import nl.obdebex.android.resetApp
import nl.obdebex.android.wl.enterprise.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FullScreenPhotoSliderActivityTest {

    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun signIn() {
        resetApp()
        addAccount("CODE", "Ann")
        launchMain("CODE")
    }

    /**
     * Writes a blank JPEG of the given size, then stores the EXIF orientation tag in the file.
     */
    private fun jpeg(width: Int, height: Int, orientation: Int = ExifInterface.ORIENTATION_NORMAL): String {
        val file = File.createTempFile("photo", ".jpg")
        file.outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$orientation") }.saveAttributes()
        return file.path
    }

    /**
     * The size is passed as both the target width and the target height. The nullable cast yields
     * null when display sets no drawable.
     */
    private fun shown(photo: Photo, size: Int = 0, quality: Int = 100) =
        ImageView(context).also { photo.display(it, size, size, quality) }.drawable as BitmapDrawable?

    @Test
    fun `the slider shows a page a photo from the current one, and closes`() {
        val paths = arrayListOf(jpeg(40, 30), jpeg(40, 30))
        // Two photos, starting at index 1, so the slider opens on page 1.
        val activity = Robolectric.buildActivity(FullScreenPhotoSliderActivity::class.java, Intent()
            .putStringArrayListExtra("intent_photos", paths).putExtra("intent_current_photo", 1)).setup().get()
        idle(500)
        val pager = activity.findViewById<PhotoViewPager>(R.id.viewPager)
        assertEquals(2, pager.adapter!!.count)
        assertEquals(1, pager.currentItem)
        // Child 0 holds a decoded bitmap at the original width of 40 pixels.
        assertEquals(40, ((pager.getChildAt(0) as ImageView).drawable as BitmapDrawable).bitmap.width)

        activity.findViewById<ImageView>(R.id.closeButton).performClick()
        assertTrue(activity.isFinishing)

        // Without the photos extra, the slider opens with no pages.
        val empty = Robolectric.buildActivity(FullScreenPhotoSliderActivity::class.java, Intent()).setup().get()
        assertEquals(0, empty.findViewById<PhotoViewPager>(R.id.viewPager).adapter!!.count)
    }

    @Test
    fun `a local photo is sampled down by the request and quality, and turned by its EXIF orientation`() {
        val square = Photo().apply { file = jpeg(400, 400) }
        // From a 400 by 400 image, a request for 100 at quality 100 gives 100 pixels, and quality
        // 50 halves that to 50. A request for 800 stays at 400, with no upscaling.
        assertEquals(100, shown(square, 100, 100)!!.bitmap.width)
        assertEquals(50, shown(square, 100, 50)!!.bitmap.width)
        assertEquals(400, shown(square, 800)!!.bitmap.width)

        // A 40 by 20 image tagged rotate 90 is shown 20 pixels wide and 40 high.
        val turned = shown(Photo().apply { file = jpeg(40, 20, ExifInterface.ORIENTATION_ROTATE_90) })!!.bitmap
        assertEquals(20 to 40, turned.width to turned.height)

        val broken = File.createTempFile("broken", ".jpg").apply { writeText("no image") }
        // A file that holds no image gives no bitmap.
        assertNull(shown(Photo().apply { file = broken.path })?.bitmap)
    }

    @Test
    fun `a remote photo loads through Glide with the session token`() {
        val view = ImageView(context)
        Photo().apply { photo = "p1" }.display(view)
        // Glide keeps its request as the view's tag, and the request's model field holds the
        // GlideUrl that was loaded.
        val request = view.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag) as Request
        val url = ReflectionHelpers.getField<GlideUrl>(request, "model")
        assertEquals("https://enterprise.app.example/api/photo/p1", url.toStringUrl())
        // The URL ends in the photo id, and the Authorization header carries the current session
        // token as a bearer token.
        assertEquals("Bearer ${Model.token.value}", url.headers["Authorization"])
    }
}
