/*
 * Gives a ViewPager one ImageView per photo, filled by Photo.display. Each view is added when the
 * pager asks for its page and removed when the pager destroys it.
 */
package nl.obdebex.android.ui.shared.photofullscreenslider

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.PagerAdapter
import nl.obdebex.android.model.objects.Photo

/**
 * One full-screen page a photo, shown with Photo.display.
 */
class PhotoSliderAdapter(
    private val activity: Activity,
    fragmentManager: FragmentManager,
    private val photos: ArrayList<Photo>
) : PagerAdapter() {

    override fun getCount() = photos.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any =
        ImageView(activity).apply {
            // The position indexes straight into the list, so the list must not shrink while the
            // pager shows it.
            photos[position].display(this)
            container.addView(this)
        }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) = container.removeView(item as View)

    /**
     * Each page's key is its own view, as returned from instantiateItem.
     */
    override fun isViewFromObject(view: View, item: Any) = view === item
}
