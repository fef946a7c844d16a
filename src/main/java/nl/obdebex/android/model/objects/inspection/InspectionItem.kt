/*
 * An item with only a title; InspectionActivity builds one outside Realm to label a remark.
 */
package nl.obdebex.android.model.objects.inspection

import io.realm.RealmObject

open class InspectionItem : RealmObject() {

    var title: String? = null
}
