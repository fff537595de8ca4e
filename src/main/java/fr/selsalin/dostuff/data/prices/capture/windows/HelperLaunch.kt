package fr.selsalin.dostuff.data.prices.capture.windows

/**
 * Outcome of asking for the helper.
 *
 * [Refused] is kept apart from [Failed]: it means the user declined the UAC prompt.
 */
sealed interface HelperLaunch {
    data class Started(val process: HelperProcess) : HelperLaunch
    /**
     * Produced when ShellExecuteEx fails with ERROR_CANCELLED, so callers can tell a declined
     * prompt from a fault.
     */
    data object Refused : HelperLaunch
    /**
     * cause is null for the Win32 and unknown-path failures built here.
     */
    data class Failed(val reason: String, val cause: Exception?) : HelperLaunch
}
