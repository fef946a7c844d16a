/*
 * A fragment that edits a single remark: its text, its unsafe flag and its photos through a photo
 * picker, optionally under the title of an inspection item. The factory sets plain flags before
 * the view starts. onStart reads them to hide parts of the layout, wires the toolbar, the photo
 * clicks and the delete action, and then fills the views. bind stores the item and remark and
 * fills the views too, so they end up populated whether bind runs before or after onStart. One
 * Disposable holds the text subscription and is disposed when the remark is replaced, before each
 * new subscription and in onStop.
 */
package nl.obdebex.android.ui.inspection

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.textfield.TextInputLayout
import com.jakewharton.rxbinding3.widget.textChanges
import io.reactivex.disposables.Disposable
import io.realm.Realm
import nl.obdebex.android.ViewIds
import nl.obdebex.android.data.PhotoDeleter
import nl.obdebex.android.utils.KeyboardUtils
import nl.obdebex.android.model.objects.Photo
import nl.obdebex.android.model.objects.Remark
import nl.obdebex.android.model.objects.inspection.InspectionItem
import nl.obdebex.android.ui.shared.photoselection.PhotoPickerView
import nl.obdebex.android.ui.shared.photoselection.PhotoSelectionFragment
import nl.obdebex.android.wl.enterprise.R

class RemarkFragment : PhotoSelectionFragment() {

    companion object Factory {
        /**
         * The flags are plain fields read in onStart and updateViews, so they take effect on the
         * first layout only when set before the view starts.
         */
        fun create(
            hideAppBar: Boolean = false,
            completed: Boolean = false,
            showTextInput: Boolean = true,
            closeCallback: () -> Unit = {}
        ): RemarkFragment {
            val fragment = RemarkFragment()
            fragment.setHideAppBar(hideAppBar)
            fragment.completed = completed
            fragment.showTextInput = showTextInput
            fragment.closeCallback = closeCallback
            return fragment
        }
    }

    var remark: Remark? = null
        set(value) {
            // Disposing here cuts the text subscription built for the old remark, so later typing
            // is not routed to it; updateViews subscribes again for the new one.
            remarkSubscription?.dispose()
            field = value
        }
    /**
     * When true, updateViews makes the text field and switch read-only, and the photo picker and
     * photo clicks are both given this value.
     */
    var completed: Boolean = false

    private var hideAppBar = false
    private var remarkSubscription: Disposable? = null
    private var inspectionItem: InspectionItem? = null
    var showTextInput: Boolean = true
    /**
     * Runs 300 ms after the toolbar navigation click, and right away after any delete menu click.
     */
    var closeCallback: () -> Unit = {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_remark, container, false)
    }

    override fun onStart() {
        super.onStart()

        // view!! relies on onCreateView having returned a view before onStart.
        val photoPicker = view!!.findViewById<PhotoPickerView>(ViewIds.photoPicker)
        photoPicker.setCompleted(completed)

        if (hideAppBar) {
            val appBarLayout = view!!.findViewById<AppBarLayout>(ViewIds.remarkAppBarLayout)
            appBarLayout.visibility = View.GONE

            val title = view!!.findViewById<TextView>(ViewIds.remarkTitle)
            title.visibility = View.GONE
        }

        if (!showTextInput) {
            val inputLayout = view!!.findViewById<TextInputLayout>(ViewIds.textInputLayout)
            inputLayout.visibility = View.GONE
        }

        val toolbar = view!!.findViewById<Toolbar>(ViewIds.remarkToolbar)
        toolbar.setNavigationOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {

                val activity = this@RemarkFragment.activity
                val focussedView = activity?.currentFocus
                if (focussedView != null) {
                    // The keyboard is hidden only when the activity has a focused view to supply a
                    // window token.
                    val inputMethodManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputMethodManager.hideSoftInputFromWindow(focussedView.windowToken, 0)
                }

                // Invoke the close callback after a short delay.
                Handler().postDelayed(object: Runnable {
                    // closeCallback runs 300 ms after the click on the looper of the thread that
                    // handles the click, so the keyboard-hide request above is issued first.
                    override fun run() {
                        closeCallback()
                    }
                }, 300)
            }
        })

        toolbar.title = getString(R.string.remark_remark)

        photoPicker.setOnAddClickListener {
            val currentRemark = this.remark
            // Realm objects become invalid once deleted or once their Realm is closed, and an
            // invalid remark is not passed on.
            if (currentRemark != null && currentRemark.isValid) {
                this.onAddPhoto(currentRemark)
            }
        }

        photoPicker.setOnPhotoClickListener { remark: Remark, photo: Photo ->
            KeyboardUtils.handlePhotoClick(remark, photo) { clickedRemark: Remark, clickedPhoto: Photo ->
                onPhotoClick(clickedRemark, clickedPhoto, completed)
            }
        }

        // onStart runs on every restart, and checking for menu_delete first keeps the menu items
        // from being inflated twice.
        if (toolbar.menu?.findItem(R.id.menu_delete) == null) {
            toolbar.inflateMenu(R.menu.menu_remark_fragment)
        }
        toolbar.setOnMenuItemClickListener(object: Toolbar.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                if (item.itemId == R.id.menu_delete) {
                    val remark = this@RemarkFragment.remark
                    if (remark != null && remark.isValid) {
                        // Clear the remark and delete its photos.
                        val realm = Realm.getDefaultInstance()
                        if (realm != null) {
                            realm.executeTransaction(object : Realm.Transaction {
                                override fun execute(realm: Realm) {

                                    // These writes run inside executeTransaction, so they commit
                                    // together or not at all if an exception is thrown.
                                    this@RemarkFragment.remark?.isUnsafe = false
                                    this@RemarkFragment.remark?.text = null

                                    this@RemarkFragment.remark?.photos?.let {
                                        PhotoDeleter.deletePhotos(it)
                                    }
                                }
                            })
                            realm.close()
                        }
                    }

                    // This runs for every delete click, even when no valid remark was there to
                    // clear.
                    closeCallback()
                }

                // Returning true marks every menu click as handled, whether or not it was the
                // delete item.
                return true
            }
        })

        updateViews()
    }

    override fun onStop() {
        super.onStop()

        // onStart calls updateViews again, which subscribes anew, so the text field is observed
        // only while the fragment is started.
        remarkSubscription?.dispose()
    }

    fun setHideAppBar(hideAppBar: Boolean) {
        this.hideAppBar = hideAppBar
    }

    override fun onRemarkChanged(remark: Remark, isAdd: Boolean) {
    }

    /**
     * If the view does not exist yet, updateViews changes nothing and onStart fills the views
     * later.
     */
    fun bind(inspectionItem: InspectionItem? = null, remark: Remark) {
        this.inspectionItem = inspectionItem
        this.remark = remark
        updateViews()
    }

    /**
     * The remark part needs both a photo picker in the view and a valid remark; the item part runs
     * separately and needs only a valid inspection item.
     */
    private fun updateViews() {
        view?.findViewById<PhotoPickerView>(ViewIds.photoPicker)?.let { photoPicker ->
            remark?.let { remark ->
                if (remark.isValid) {
                    photoPicker.setRemark(remark)
                    photoPicker.setCompleted(completed)

                    // Show the inspection item title, if any.
                    inspectionItem?.let { inspectionItem ->
                        if (inspectionItem.isValid) {
                            view!!.findViewById<TextView>(ViewIds.remarkTitle).text =
                                inspectionItem.title
                        }
                    }

                    // Set the remark text.
                    val remarkInputView: EditText = view!!.findViewById(ViewIds.remarkText)
                    // RxBinding's textChanges emits the current text on subscription, so the
                    // handler created below first receives the text set here.
                    remarkInputView.setText(remark.text)

                    // Set the switch value.
                    val unsafeSwitch = view!!.findViewById<Switch>(ViewIds.unsafeSwith)
                    unsafeSwitch.isChecked = remark.isUnsafe

                    // Once completed, the field cannot take focus or key input and the switch
                    // ignores taps, while the values loaded above stay on screen.
                    if (completed) {
                        remarkInputView.isFocusable = false
                        remarkInputView.keyListener = null
                        unsafeSwitch.isClickable = false
                    }

                    // Dispose the previous text subscription.
                    remarkSubscription?.dispose()
                    // Keeps at most one text subscription, always tied to the remark shown.
                    remarkSubscription = remarkInputView.textChanges().subscribe(RemarkTextChangeHandler(remark))

                    // Listen for unsafe switch changes.
                    unsafeSwitch.setOnCheckedChangeListener(RemarkUnsafeListener(remark))
                }
            }
        }

        // Toggle the photo picker with the observed visibility state.
        inspectionItem?.let { inspectionItem ->
            if (inspectionItem.isValid) {
                val viewToObserve = view
                if (viewToObserve != null) {
                    // A visible report hides the photo picker, and any other report shows it
                    // again; observeVisibility is called again on every bind and onStart.
                    KeyboardUtils.observeVisibility(viewToObserve) { visible ->
                        if (visible) {
                            val photoPickerView = view?.findViewById<View>(ViewIds.photoPicker)
                            if (photoPickerView != null) {
                                photoPickerView.visibility = View.GONE
                            }
                        }
                        else {
                            val photoPickerView = view?.findViewById<View>(ViewIds.photoPicker)
                            if (photoPickerView != null) {
                                photoPickerView.visibility = View.VISIBLE
                            }
                        }
                    }
                }
            }
        }
    }
}
