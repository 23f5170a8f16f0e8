/*
 * Returns Any, so callers cast the result to the kind they expect.
 */
package storage

/** Makes a new, empty collection of the kind the implementation was set up with. */
interface CollectionFactory {
    fun createCollection(): Any
}
