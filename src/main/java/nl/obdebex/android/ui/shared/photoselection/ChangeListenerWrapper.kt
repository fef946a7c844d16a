/*
 * Adapts a Kotlin function to Realm's RealmChangeListener, so that a listener can be removed by
 * building a new wrapper around the same function.
 */
package nl.obdebex.android.ui.shared.photoselection

import io.realm.RealmChangeListener

/**
 * Hands each change to [function]. Wrappers of the same function are equal, so a new wrapper
 * removes the listener that another one added.
 */
class ChangeListenerWrapper<T>(private val function: (T) -> Unit) : RealmChangeListener<T> {

    override fun onChange(t: T) = function(t)

    /**
     * Equality uses the function's own equals, so the same function instance must be passed for
     * two wrappers to match.
     */
    override fun equals(other: Any?) = other is ChangeListenerWrapper<*> && other.function == function

    override fun hashCode() = function.hashCode()
}
