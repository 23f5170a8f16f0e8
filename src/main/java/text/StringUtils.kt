/*
 * Null-tolerant wrapper over Kotlin's isBlank, callable from Java as static.
 */
package text

object StringUtils {
    /** True for null, an empty sequence, or one of whitespace only. */
    @JvmStatic
    fun isBlank(cs: CharSequence?): Boolean = cs == null || cs.isBlank()
}
