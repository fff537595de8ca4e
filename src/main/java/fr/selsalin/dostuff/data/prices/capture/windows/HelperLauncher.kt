package fr.selsalin.dostuff.data.prices.capture.windows

/**
 * Starts the privileged capture helper elevated.
 */
fun interface HelperLauncher {
    /**
     * All three values go onto the helper's command line through HelperCommand.build.
     */
    fun launch(port: Int, token: String, gamePort: Int): HelperLaunch
}
