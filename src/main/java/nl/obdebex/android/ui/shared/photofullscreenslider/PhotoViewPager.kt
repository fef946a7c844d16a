package nl.obdebex.android.ui.shared.photofullscreenslider

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

/**
 * The full-screen slider's pager.
 */
class PhotoViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs)
