// Stand-in for Realm Java's RealmChangeListener (see Realm.kt).
package io.realm

fun interface RealmChangeListener<T> {
    fun onChange(t: T)
}
