/*
 * Exposes the PhotoPickerView attribute array from R.styleable as a plain Java field.
 */
package nl.obdebex.android

import nl.obdebex.android.wl.enterprise.R

object ViewStyleables {
    @JvmField
    val photoPickerView: IntArray = R.styleable.PhotoPickerView
}
