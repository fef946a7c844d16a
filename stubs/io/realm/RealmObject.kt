// Stand-in for Realm Java's RealmObject (see Realm.kt): valid until deleteFromRealm.
package io.realm

abstract class RealmObject {

    val isValid: Boolean
        get() = !deleted

    @Transient
    private var deleted = false

    /**
     * Needs no write transaction here, unlike Realm.
     */
    fun deleteFromRealm() {
        deleted = true
        Realm.remove(this)
    }
}
