/*
 * A Realm record of a help category, keyed by id, holding its item strings.
 */
package nl.obdebex.android.model.objects.help

import io.realm.RealmList
import io.realm.RealmObject

open class FAQCategory : RealmObject() {

    var id: String? = null

    var items: RealmList<String> = RealmList()

    companion object {
        const val ID = "id"
    }
}
