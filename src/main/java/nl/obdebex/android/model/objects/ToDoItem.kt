/*
 * A Realm record keyed by the server's id string; Model.refreshState sets inspection or toolbox
 * according to the item's type, and the ID constant names that key for Realm queries.
 */
package nl.obdebex.android.model.objects

import io.realm.RealmObject
import nl.obdebex.android.model.objects.inspection.Inspection

/**
 * A to-do of the dashboard: an inspection or a toolbox.
 */
open class ToDoItem : RealmObject() {

    var id: String? = null

    var assignId: String? = null

    var title: String? = null

    var inspection: Inspection? = null

    var toolbox: Toolbox? = null

    companion object {
        const val ID = "id"
    }
}
