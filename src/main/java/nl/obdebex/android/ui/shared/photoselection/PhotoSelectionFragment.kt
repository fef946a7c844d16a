/*
 * A base for screens that add picked images to a remark and show a remark's photos full screen.
 * onAddPhoto remembers the remark and opens the system picker. onActivityResult copies the chosen
 * image into the app's files, adds a Photo in a transaction and calls onRemarkChanged with isAdd
 * true. onPhotoClick passes the photo paths and the tapped index to the slider.
 */
package nl.obdebex.android.ui.shared.photoselection

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment
import io.realm.Realm
import nl.obdebex.android.model.objects.Photo
import nl.obdebex.android.model.objects.Remark
import nl.obdebex.android.ui.shared.photofullscreenslider.FullScreenPhotoSliderActivity
import java.io.File

/**
 * A screen that adds photos to a remark and opens them full screen.
 */
abstract class PhotoSelectionFragment : Fragment() {

    /**
     * This is held only in memory between onAddPhoto and the result; when it is null, the result
     * is ignored.
     */
    private var pickingFor: Remark? = null

    abstract fun onRemarkChanged(remark: Remark, isAdd: Boolean)

    open fun clearViewCache() {}

    /** Opens an image picker; the picked image is added in onActivityResult. */
    fun onAddPhoto(remark: Remark) {
        pickingFor = remark
        startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_PHOTO)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val remark = pickingFor
        val uri = data?.data
        // Results of other requests, cancelled picks, picks without data and remarks deleted in
        // the meantime are all ignored.
        if (requestCode != PICK_PHOTO || resultCode != Activity.RESULT_OK || uri == null || remark?.isValid != true) return

        // The image is copied into app storage, so the photo stays when the picked one goes.
        val file = File(requireContext().filesDir, "photo_${System.currentTimeMillis()}.jpg")
        // When the image cannot be opened, no file is written and no photo is added.
        requireContext().contentResolver.openInputStream(uri)?.use { input ->
            file.outputStream().use { input.copyTo(it) }
        } ?: return
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction { remark.photos.add(Photo().apply { this.file = file.path; isModified = true }) }
        }
        onRemarkChanged(remark, true)
    }

    /** Opens the remark's photos full screen at [photo]. */
    fun onPhotoClick(remark: Remark, photo: Photo, completed: Boolean) {
        // Each photo gives its local file path when one is set, and otherwise its photo field.
        val paths = remark.photos.mapTo(ArrayList()) { it.file ?: it.photo }
        // indexOf gives -1 when the photo is not in the remark's list.
        startActivity(Intent(context, FullScreenPhotoSliderActivity::class.java)
            .putStringArrayListExtra("intent_photos", paths)
            .putExtra("intent_current_photo", remark.photos.indexOf(photo)))
    }

    companion object {
        const val PICK_PHOTO = 2000
    }
}
