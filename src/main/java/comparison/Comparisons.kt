/*
 * Null-tolerant comparison of two values and a shared natural-order comparator, both deferring to
 * each value's own compareTo.
 */
package comparison

@Suppress("UNCHECKED_CAST")
fun <T : Comparable<*>> compareValues(a: T?, b: T?): Int {
    // The same reference, both null included, is equal; null sorts before any non-null value.
    if (a === b) return 0
    if (a == null) return -1
    if (b == null) return 1
    return (a as Comparable<Any>).compareTo(b)
}

@Suppress("UNCHECKED_CAST")
fun <T : Comparable<T>> naturalOrder(): Comparator<T> {
    // One shared instance serves every T, since it only calls compareTo.
    return NaturalOrderComparator as Comparator<T>
}
