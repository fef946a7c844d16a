/*
 * A contract for objects whose deleteCascade must run before their Realm record is deleted, as
 * PhotoDeleter does for photos.
 */
package nl.obdebex.android.persistence

/**
 * An object that has more to delete than its own Realm record, such as a local file.
 */
interface CascadeDeletable {
    fun deleteCascade()
}
