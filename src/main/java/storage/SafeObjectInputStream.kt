/*
 * Narrows Java deserialization to an allow list checked in resolveClass, which the stream calls
 * for each class descriptor it reads, superclass descriptors included.
 */
package storage

import java.io.InputStream
import java.io.InvalidClassException
import java.io.ObjectInputStream
import java.io.ObjectStreamClass

/**
 * Reads back a stored list of plain values: it resolves java.util lists, String and boxed numbers
 * only, and refuses every other class before it is loaded.
 */
class SafeObjectInputStream(input: InputStream) : ObjectInputStream(input) {

    override fun resolveClass(desc: ObjectStreamClass): Class<*> {
        // The match is on the exact name, so a subclass or an unlisted list type is refused even
        // if it is Serializable; the check runs before super.resolveClass, so a refused class is
        // never looked up.
        if (desc.name !in ALLOWED) {
            throw InvalidClassException(desc.name, "not a class of a stored list of plain values")
        }
        return super.resolveClass(desc)
    }

    private companion object {
        /**
         * java.lang.Number is listed because boxed numbers carry it as their serializable
         * superclass descriptor; the two array names cover the backing array of Arrays.asList
         * lists.
         */
        val ALLOWED = setOf(
            "java.util.ArrayList", "java.util.LinkedList", "java.util.Arrays\$ArrayList",
            "java.util.Collections\$SingletonList", "java.util.Collections\$EmptyList",
            "[Ljava.lang.Object;", "[Ljava.lang.String;", "java.lang.String", "java.lang.Number",
            "java.lang.Byte", "java.lang.Short", "java.lang.Integer", "java.lang.Long",
            "java.lang.Float", "java.lang.Double"
        )
    }
}
