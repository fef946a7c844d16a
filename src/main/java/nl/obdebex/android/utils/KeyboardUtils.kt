/*
 * Collects view helpers for hiding the soft keyboard, setting margins, guarding photo taps and
 * watching keyboard visibility through layout changes.
 */
package nl.obdebex.android.utils

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import nl.obdebex.android.model.objects.Photo
import nl.obdebex.android.model.objects.Remark

object KeyboardUtils {

    @JvmStatic
    fun hideKeyboard(activity: Activity) {
        // Without a focused view there is no window token to hide the keyboard from.
        val view = activity.currentFocus ?: return
        val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** Sets all four margins of [view]. */
    @JvmStatic
    fun setMargin(view: View, margin: Int) {
        (view.layoutParams as? ViewGroup.MarginLayoutParams)?.setMargins(margin, margin, margin, margin)
    }

    /** Calls [callback] only while the remark and the photo are still valid. */
    fun handlePhotoClick(remark: Remark, photo: Photo, callback: (Remark, Photo) -> Unit) {
        // A remark or photo deleted from Realm in the meantime makes the tap do nothing.
        if (remark.isValid && photo.isValid) callback(remark, photo)
    }

    /**
     * Reports on each layout whether the keyboard shows: it does when the window's visible frame
     * leaves less than three quarters of the root view.
     */
    fun observeVisibility(view: View, callback: (Boolean) -> Unit) {
        // Each call adds a new listener, which fires on every global layout and not only when the
        // keyboard changes.
        view.viewTreeObserver.addOnGlobalLayoutListener {
            val frame = Rect()
            view.getWindowVisibleDisplayFrame(frame)
            // The multiplication runs first in integer maths: a 2000 px root gives 1500, so a 1200
            // px frame reports true.
            callback(frame.height() < view.rootView.height * 3 / 4)
        }
    }
}
