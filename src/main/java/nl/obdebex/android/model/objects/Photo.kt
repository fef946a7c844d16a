package nl.obdebex.android.model.objects

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.widget.ImageView
import androidx.exifinterface.media.ExifInterface
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.request.RequestOptions
import io.realm.RealmObject
import io.realm.RealmResults
import nl.obdebex.android.data.Model
import nl.obdebex.android.persistence.CascadeDeletable
import nl.obdebex.android.persistence.Indexed
import nl.obdebex.android.utils.safeLet
import java.io.File

/**
 * Deleting this object also removes its local image file; the remote copy named by photo is left
 * alone.
 */
open class Photo : RealmObject(), CascadeDeletable {

    @Indexed
    var file: String? = null

    @Indexed
    var isInvalid: Boolean = false

    @Indexed
    var isModified: Boolean = false

    val remark: RealmResults<Remark>? = null

    var photo: String? = null

    var title: String? = null

    override fun deleteCascade() {
        val path = file
        if (path != null) {
            // The file is deleted only if it still exists, so a second call or a missing file does
            // nothing.
            File(path).takeIf { it.exists() }?.delete()
        }
    }

    /**
     * Function to display photo in a view (ImageView)
     * @param view The ImageView in which we set the bitmap.
     * @param reqWidth: The target width of our optimized image.
     * @param reqHeight: the target height of our optimized image.
     * @param compressionQuality: The quality in which we should compress our image.
     */
    fun display(view: ImageView, reqWidth: Int = 0, reqHeight: Int = 0, compressionQuality: Int = 100) {
        // A local file that decodes is shown, and the remote copy named by photo is not loaded:
        // Glide would clear the view and put the remote image, or none, in its place.
        if (file != null) {
            val path = file as String
            val imgFile = File(path)
            if (imgFile.exists()) {
                val options = BitmapFactory.Options().apply {
                    if (reqWidth > 0 && reqHeight > 0) {
                        // With inJustDecodeBounds set, this decode only fills outWidth and
                        // outHeight and returns no pixels.
                        inJustDecodeBounds = true
                        BitmapFactory.decodeFile(path, this)

                        // Calculate inSampleSize
                        val imageWidth: Int = outWidth
                        val imageHeight: Int = outHeight
                        // For example, a 4000x3000 image with a 1000x1000 request gives min(4, 3)
                        // = 3. Quality 100 keeps it at 3, and quality 50 doubles it to 6. Quality
                        // 0 is treated as 1, which multiplies by 100. An image smaller than the
                        // request gives 0, which decodes at full size.
                        val sampleSize = minOf(imageWidth / reqWidth, imageHeight / reqHeight) *
                            (100 / (if (compressionQuality == 0) 1 else compressionQuality))

                        // This must be reset, or the second decode would again return no bitmap.
                        inJustDecodeBounds = false
                        inSampleSize = sampleSize
                    }
                }

                // With no requested size, options stay default and the full image is decoded.
                // decodeFile returns null when the file cannot be decoded.
                var bitmap  = BitmapFactory.decodeFile(path, options)
                safeLet(ExifInterface(imgFile.absolutePath), bitmap) { exif, decoded ->
                    // Rotate the bitmap to match the orientation stored in the file
                    val rotation = when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                        ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                        ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                        ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                        else -> 0f
                    }
                    if (rotation != 0f) {
                        val matrix = Matrix().apply { postRotate(rotation) }
                        bitmap = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
                    }
                }
                view.setImageBitmap(bitmap)
                if (bitmap != null) return
            }
        }

        if (photo != null) {
            val glideUrl = GlideUrl(
                "https://enterprise.app.example/api/photo/$photo",
                LazyHeaders.Builder()
                    .addHeader("Authorization", "Bearer ${Model.token.value}")
                    .build())

            // The override caps the decoded size at 1080x1920.
            val requestOptions = RequestOptions()
                .centerCrop()
                .override(1080, 1920)

            Glide.with(view.context)
                .load(glideUrl)
                .apply(requestOptions)
                .into(view)
        }
    }

    companion object {
        /**
         * These are field names for use in Realm queries.
         */
        val FILE = "file"
        val TITLE = "title"
        val ISMODIFIED = "isModified"
        val ISINVALID = "isInvalid"
        val PHOTO = "photo"
    }
}
