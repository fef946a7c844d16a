/*
 * Calls a Photo's deleteCascade before deleting its Realm record, for one photo or for a whole
 * list.
 */
package nl.obdebex.android.data

import io.realm.RealmList
import nl.obdebex.android.model.objects.Photo

/**
 * Deletes photos with their local files. Must run inside the caller's Realm transaction.
 */
object PhotoDeleter {

    @JvmStatic
    fun delete(photo: Photo) {
        photo.deleteCascade()
        photo.deleteFromRealm()
    }

    fun deletePhotos(photos: RealmList<Photo>) {
        // toList copies the list first, because deleting a photo from Realm also removes it from
        // the live list being walked.
        photos.toList().forEach { delete(it) }
    }
}
