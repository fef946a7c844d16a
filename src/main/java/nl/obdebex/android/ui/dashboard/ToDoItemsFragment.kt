package nl.obdebex.android.ui.dashboard

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import io.realm.Realm
import nl.obdebex.android.model.objects.ToDoItem

/**
 * A dashboard page: the to-do item's title. A tap tells the activity, its ToDoItemListener.
 */
class ToDoItemsFragment : Fragment() {

    interface ToDoItemListener {
        fun onToDoItemSelected(toDoItem: ToDoItem)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val item = Realm.getDefaultInstance().use { realm ->
            realm.where(ToDoItem::class.java).equalTo(ToDoItem.ID, requireArguments().getString(ToDoItem.ID)).findFirst()
        }
        return TextView(inflater.context).apply {
            text = item?.title
            gravity = Gravity.CENTER
            // A tap does nothing when the id matched no item or the activity is not a listener.
            setOnClickListener { item?.let { (activity as? ToDoItemListener)?.onToDoItemSelected(it) } }
        }
    }

    companion object {
        fun newInstance(item: ToDoItem) = ToDoItemsFragment().apply {
            arguments = Bundle().apply { putString(ToDoItem.ID, item.id) }
        }
    }
}
