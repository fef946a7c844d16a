/*
 * Re-exports resource ids from the R class of nl.obdebex.android.wl.enterprise as compile-time
 * constants, so code in nl.obdebex.android can use them without importing that R class; each value
 * equals the R.id field of the same name.
 */
package nl.obdebex.android

import nl.obdebex.android.wl.enterprise.R

/**
 * The view ids that the screens look up.
 */
object ViewIds {
    const val introSkipButton = R.id.introSkipButton
    const val introViewPager = R.id.introViewPager
    const val introPageIndicator = R.id.introPageIndicator
    const val photoPicker = R.id.photoPicker
    const val remarkAppBarLayout = R.id.remarkAppBarLayout
    const val remarkTitle = R.id.remarkTitle
    const val textInputLayout = R.id.textInputLayout
    const val remarkToolbar = R.id.remarkToolbar
    const val remarkText = R.id.remarkText
    const val unsafeSwith = R.id.unsafeSwith
    const val photoSelectionImage = R.id.photoSelectionImage
    const val photoInvalidIndicator = R.id.photoInvalidIndicator
    const val photoAddImage = R.id.photoAddImage
    const val viewPager = R.id.viewPager
    const val pageIndicator = R.id.pageIndicator
    const val closeButton = R.id.closeButton
}
