package fr.selsalin.dostuff.data.prices.capture.windows

/**
 * Handle on a launched helper process.
 */
interface HelperProcess : AutoCloseable {
    /** The exit code once the process has ended, or null while it is still running. */
    fun exitCode(): Int?
}
