/*
 * Saves each toggle of the unsafe switch into the remark's isUnsafe flag, using a separate
 * transaction for each toggle.
 */
package nl.obdebex.android.ui.inspection

import android.widget.CompoundButton
import io.realm.Realm
import nl.obdebex.android.model.objects.Remark

/**
 * Writes the unsafe switch into the remark.
 */
class RemarkUnsafeListener(private val remark: Remark) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Toggles are ignored once the remark has been deleted from Realm, because writing to it
        // would throw.
        if (remark.isValid) {
            Realm.getDefaultInstance().use { it.executeTransaction { remark.isUnsafe = isChecked } }
        }
    }
}
