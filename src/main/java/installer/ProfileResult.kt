package installer

/** The outcome of a profile install, as StateListener and ViewConfigurable receive it. */
class ProfileResult
