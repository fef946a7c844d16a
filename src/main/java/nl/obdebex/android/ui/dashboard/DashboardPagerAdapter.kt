/*
 * Gives the dashboard pager one page per to-do item. The pages come from a snapshot of the user's
 * items, taken when the adapter is built and again on each notifyDataSetChanged, and the
 * snapshot's size goes to onCount each time. A page holds only its item's id.
 */
package nl.obdebex.android.ui.dashboard

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import nl.obdebex.android.model.objects.User

/**
 * One ToDoItemsFragment page a valid to-do item of [user]; each count is handed to [onCount].
 */
class DashboardPagerAdapter(
    context: Context,
    fragmentManager: FragmentManager,
    private val user: User,
    private val onCount: (Int) -> Unit
) : FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private var items = validItems().also { onCount(it.size) }

    /**
     * A deleted user gives no pages, and items already deleted from Realm are dropped, so the
     * pager never reads an invalid object.
     */
    private fun validItems() = if (user.isValid) user.toDoItems.filter { it.isValid } else emptyList()

    /** Takes the user's items again; the pager reads them only through here, not on each count. */
    override fun notifyDataSetChanged() {
        items = validItems().also { onCount(it.size) }
        super.notifyDataSetChanged()
    }

    override fun getCount() = items.size

    override fun getItem(position: Int): Fragment = ToDoItemsFragment.newInstance(items[position])

    // Pages are made again on each change, so a changed list never shows a stale page.
    override fun getItemPosition(item: Any) = POSITION_NONE
}
