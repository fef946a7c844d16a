/*
 * Gives a ViewPager one centred TextView per string of the intro array, adding each view to the
 * pager and removing it when the pager asks.
 */
package nl.obdebex.android.ui.intro

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import nl.obdebex.android.wl.enterprise.R

/**
 * The intro pages, one text of R.array.intro_pages each.
 */
class IntroPagerAdapter(private val context: Context) : PagerAdapter() {

    /**
     * The array is read once, so the page count stays fixed for the adapter's life.
     */
    private val pages = context.resources.getStringArray(R.array.intro_pages)

    override fun getCount() = pages.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any =
        TextView(context).apply {
            text = pages[position]
            gravity = Gravity.CENTER
            container.addView(this)
        }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) = container.removeView(item as View)

    /**
     * instantiateItem returns the view itself as the page key, so a page matches only its own
     * view.
     */
    override fun isViewFromObject(view: View, item: Any) = view === item
}
