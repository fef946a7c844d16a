/*
 * A Realm record of an inspection to-do, holding its single remark.
 */
package nl.obdebex.android.model.objects.inspection

import io.realm.RealmObject
import nl.obdebex.android.model.objects.Remark

open class Inspection : RealmObject() {

    var remark: Remark? = null
}
