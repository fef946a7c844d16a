/*
 * The Realm record of a user; Model.refreshState finds the one with isCurrent set and fills its
 * to-do items.
 */
package nl.obdebex.android.model.objects

import io.realm.RealmList
import io.realm.RealmObject

open class User : RealmObject() {

    var fullname: String? = null

    var isCurrent: Boolean = false

    var toDoItems: RealmList<ToDoItem> = RealmList()

    companion object {
        const val ISCURRENT = "isCurrent"
    }
}
