package fr.selsalin.dostuff.data.prices.capture.helper

/** The elevated command lines that change the capture service's startup task. */
object CaptureServiceCommand {
    /**
     * [executable] run with [flag] (`--install-service` or `--uninstall-service`); `null` when it
     * is a Java launcher and the class path or main class is unknown.
     */
    fun elevatedLine(executable: String, classPath: String?, mainClass: String?, flag: String): CommandLine? =
        CommandLine.of(executable, classPath, mainClass, listOf(flag))
}
