/*
 * One predicate over a profile result, which may be null.
 */
package collection

import installer.ProfileResult

/** Says whether it supports a profile result. */
interface ViewConfigurable {
    fun isSupported(profileResult: ProfileResult?): Boolean
}
