/*
 * Backs a mutable collection with an ArrayList, so iteration follows add order and removal goes
 * through the list's iterator.
 */
package collection

/** A collection that keeps its elements in the order they were added. */
class OrderedCollection<E> : AbstractMutableCollection<E>() {
    private val elements = ArrayList<E>()

    override val size: Int
        get() = elements.size

    override fun add(element: E): Boolean = elements.add(element)

    override fun iterator(): MutableIterator<E> = elements.iterator()
}
