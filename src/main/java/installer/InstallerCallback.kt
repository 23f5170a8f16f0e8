/*
 * Two callbacks; logResult pairs each result code with an optional detail.
 */
package installer

/** Receives what a profile install reports: diagnostics, and each result code with its detail. */
interface InstallerCallback {
    fun logDiagnostic()

    fun logResult(resultCode: Int, detail: Any?)
}
