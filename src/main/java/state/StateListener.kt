/*
 * One callback taking a possibly null result and a changed flag.
 */
package state

import installer.ProfileResult

/** Told when a profile result changes. */
interface StateListener {
    fun onResultChanged(profileResult: ProfileResult?, changed: Boolean)
}
