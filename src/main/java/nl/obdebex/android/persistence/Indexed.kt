package nl.obdebex.android.persistence

/**
 * Marks a field that Realm queries search on.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Indexed
