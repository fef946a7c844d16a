/*
 * Saves each text change into the remark, using a separate transaction for each change.
 */
package nl.obdebex.android.ui.inspection

import io.reactivex.functions.Consumer
import io.realm.Realm
import nl.obdebex.android.model.objects.Remark

/**
 * Writes the typed text into the remark.
 */
class RemarkTextChangeHandler(private val remark: Remark) : Consumer<CharSequence> {

    override fun accept(text: CharSequence) {
        // A remark deleted in the meantime is skipped, because writing to an invalid Realm object
        // would throw.
        if (remark.isValid) {
            Realm.getDefaultInstance().use { it.executeTransaction { remark.text = text.toString() } }
        }
    }
}
