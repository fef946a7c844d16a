/*
 * Inflates the bottom-sheet layout and gives its host access to the toolbar and app bar inside it.
 */
package nl.obdebex.android.ui.dashboard.completed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import com.google.android.material.appbar.AppBarLayout
import androidx.fragment.app.Fragment
import nl.obdebex.android.wl.enterprise.R

/**
 * The dashboard's bottom sheet: an app bar with a toolbar that follows the sheet's state.
 */
class DashboardFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_dashboard, container, false)

    /**
     * This is null before the view exists or after it is destroyed, and setExpanded then does
     * nothing either.
     */
    fun getToolbar(): Toolbar? = view?.findViewById(R.id.dashboardToolbar)

    fun setExpanded(expanded: Boolean) {
        view?.findViewById<AppBarLayout>(R.id.appBar)?.setExpanded(expanded)
    }

    /** A moving sheet closes any action view open in its toolbar. */
    fun onBottomSheetStateChanged() {
        // Collapsing the action view closes an expanded search or other action view, so it does
        // not stay open while the sheet moves.
        getToolbar()?.collapseActionView()
    }

    companion object {
        fun newInstance() = DashboardFragment()
    }
}
