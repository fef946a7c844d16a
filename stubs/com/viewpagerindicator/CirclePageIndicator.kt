// Stand-in for ViewPagerIndicator's CirclePageIndicator, whose served apklib is built for the old
// support ViewPager: one circle a page of the bound pager, the current page filled.
package com.viewpagerindicator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager

/**
 * Styled attributes are ignored here, while the library's indicator reads its radius and colours
 * from them.
 */
class CirclePageIndicator(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private var viewPager: ViewPager? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.GRAY; strokeWidth = 2f }
    private val listener = object : ViewPager.SimpleOnPageChangeListener() {
        // Redraws only when a page is selected; the library's indicator also follows the scroll
        // offset while swiping.
        override fun onPageSelected(position: Int) = invalidate()
    }

    fun setViewPager(pager: ViewPager) {
        checkNotNull(pager.adapter) { "ViewPager does not have adapter instance." }
        viewPager?.removeOnPageChangeListener(listener)
        viewPager = pager
        pager.addOnPageChangeListener(listener)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val pager = viewPager ?: return
        val count = pager.adapter?.count ?: 0
        val radius = height / 4f
        val start = (width - (count * 3 - 1) * radius) / 2 + radius
        for (page in 0 until count) {
            paint.style = if (page == pager.currentItem) Paint.Style.FILL else Paint.Style.STROKE
            canvas.drawCircle(start + page * 3 * radius, height / 2f, radius, paint)
        }
    }
}
