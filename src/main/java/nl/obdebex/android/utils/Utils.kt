package nl.obdebex.android.utils

/**
 * Runs [block] when both values are non-null; null otherwise.
 */
inline fun <A : Any, B : Any, R> safeLet(a: A?, b: B?, block: (A, B) -> R): R? =
    if (a != null && b != null) block(a, b) else null

/**
 * Runs [block] when the value is non-null; null otherwise.
 */
inline fun <A : Any, R> safeLet(a: A?, block: (A) -> R): R? = if (a != null) block(a) else null

/**
 * The constant of [clazz] whose wire value (toString) is [value], or null.
 */
fun <T : Enum<T>> parseEnum(clazz: Class<T>, value: String?): T? =
    clazz.enumConstants?.firstOrNull { it.toString() == value }
