/*
 * A one-constant enum, so every LazyValue carries the same safety.
 */
package core

/** How a LazyValue may be shared across threads; INSTANCE is the one safety there is. */
enum class LazyThreadSafety {
    INSTANCE
}
