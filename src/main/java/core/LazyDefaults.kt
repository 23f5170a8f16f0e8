package core

object LazyDefaults {
    /** The verification mode a value specification has when none is given. */
    const val defaultMode: Int = 0
}
