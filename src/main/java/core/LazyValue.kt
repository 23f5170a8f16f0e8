package core

/** A value specification: the value, its verification mode and how it may be shared. */
class LazyValue<T>(val value: T, val mode: Int, val safety: LazyThreadSafety)
