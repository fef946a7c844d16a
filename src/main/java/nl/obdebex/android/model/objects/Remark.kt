package nl.obdebex.android.model.objects

import io.realm.RealmList
import io.realm.RealmObject

/**
 * A Realm record of a remark, holding its text, an unsafe flag and its photos.
 */
open class Remark : RealmObject() {

    var text: String? = null

    var isUnsafe: Boolean = false

    var photos: RealmList<Photo> = RealmList()
}
