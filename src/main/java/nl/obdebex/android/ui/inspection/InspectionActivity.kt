/*
 * Opens the remark screen for one inspection to-do. It keeps one Realm instance open for the
 * activity's life so that the bound remark stays readable. It finds the item by its id extra,
 * creates the remark when there is none, and binds it to a RemarkFragment that closes the
 * activity.
 */
package nl.obdebex.android.ui.inspection

import android.os.Bundle
import io.realm.Realm
import nl.obdebex.android.base.AuthenticatedActivity
import nl.obdebex.android.model.objects.Remark
import nl.obdebex.android.model.objects.ToDoItem
import nl.obdebex.android.model.objects.inspection.InspectionItem
import nl.obdebex.android.wl.enterprise.R

/**
 * The remark of the inspection to-do given by the "inspectionId" extra; the remark is made when
 * missing.
 */
class InspectionActivity : AuthenticatedActivity() {

    /** Holds the remark's objects while the screen shows them; closed in onDestroy. */
    private val realm = Realm.getDefaultInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inspection)
        val toDoItem = realm.where(ToDoItem::class.java)
            .equalTo(ToDoItem.ID, intent.getStringExtra("inspectionId")).findFirst()
        // A missing item, or an item without an inspection, ends the activity at once.
        val inspection = toDoItem?.inspection ?: return finish()
        realm.executeTransaction { if (inspection.remark == null) inspection.remark = Remark() }

        val fragment = RemarkFragment.create(closeCallback = { finish() })
        // The remark is read back from the inspection after the transaction, so the fragment gets
        // the stored object.
        fragment.bind(InspectionItem().apply { title = toDoItem.title }, inspection.remark!!)
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commit()
    }

    override fun onDestroy() {
        super.onDestroy()
        realm.close()
    }
}
