package fr.selsalin.dostuff.app

import fr.selsalin.dostuff.data.prices.capture.helper.CaptureHelper
import fr.selsalin.dostuff.data.prices.capture.helper.HelperCommand
import io.github.oshai.kotlinlogging.KotlinLogging

private val logger = KotlinLogging.logger {}

/**
 * Punto de entrada del proceso "helper de captura".
 */
object CaptureHelperMain {
    /**
     * Arranca el helper con [args] y devuelve el código de salida del
     * proceso (64 si faltan argumentos).
     */
    fun run(args: List<String>): Int {
        val command = HelperCommand.parse(args)
        if (command == null) {
            logger.error { "The capture helper needs --port, --token and --game-port" }
            // 64 is the usage-error exit code, returned when parse yields null.
            return 64
        }
        // The token is not logged.
        logger.info { "Capture helper starting: application on port ${command.port}, game port ${command.gamePort}" }
        // The helper's own run result becomes the process exit code.
        return CaptureHelper(command.port, command.token, command.gamePort).run()
    }
}
