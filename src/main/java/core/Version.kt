package core

/** A "major.minor.patch[-suffix]" version; suffix is "" when there is none. */
data class Version(val major: Int, val minor: Int, val patch: Int, val suffix: String)
