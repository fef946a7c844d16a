package nl.obdebex.android.model.objects

import io.realm.RealmObject

/**
 * An empty Realm record that marks a to-do item as a toolbox.
 */
open class Toolbox : RealmObject()
