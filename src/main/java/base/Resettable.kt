package base

/** Marker for a type whose state can be set back; it declares no members. */
interface Resettable
