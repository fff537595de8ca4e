package fr.selsalin.dostuff.data.prices.capture.helper

import java.io.File

/**
 * The command line of the capture helper: [parse] reads it in the helper process, [build] writes
 * it for the launcher.
 *
 * @property port the loopback port the application listens on.
 * @property token the value the helper sends back in its hello message.
 * @property gamePort the port of the game servers.
 */
data class HelperCommand(
    val port: Int,
    val token: String,
    val gamePort: Int,
) {
    companion object {
        /** `null` when one of `--port`, `--token` or `--game-port` is missing or malformed. */
        fun parse(args: List<String>): HelperCommand? {
            val port = valueOf(args, "--port")?.toIntOrNull()?.takeIf { it in PORTS } ?: return null
            val token = valueOf(args, "--token")?.takeIf { it.isNotBlank() } ?: return null
            val gamePort = valueOf(args, "--game-port")?.toIntOrNull()?.takeIf { it in PORTS } ?: return null
            return HelperCommand(port, token, gamePort)
        }

        /**
         * The elevated command line that starts the helper from [executable]; `null` when it is a
         * Java launcher and the class path or main class is unknown.
         */
        fun build(
            executable: String,
            classPath: String?,
            mainClass: String?,
            port: Int,
            token: String,
            gamePort: Int,
        ): CommandLine? =
            CommandLine.of(
                executable,
                classPath,
                mainClass,
                listOf("--capture-helper", "--port", port.toString(), "--token", token, "--game-port", gamePort.toString()),
            )

        /** `true` for `java` / `javaw` (with or without `.exe`): a development run, not the packaged executable. */
        fun isJavaLauncher(executable: String): Boolean =
            File(executable).name.lowercase().removeSuffix(".exe") in JAVA_LAUNCHERS

        /** The value following [flag], or `null` when the flag is absent or last. */
        private fun valueOf(args: List<String>, flag: String): String? =
            args.indexOf(flag).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }

        private val PORTS = 1..65_535
        private val JAVA_LAUNCHERS = setOf("java", "javaw")
    }
}

/** An executable and its single command-line string, as `ShellExecuteEx` takes them. */
data class CommandLine(val file: String, val parameters: String) {
    companion object {
        /**
         * A packaged executable takes [arguments] directly; a Java launcher needs the class path and
         * the main class in front of them, and gives `null` without them.
         */
        fun of(executable: String, classPath: String?, mainClass: String?, arguments: List<String>): CommandLine? {
            val all =
                if (HelperCommand.isJavaLauncher(executable)) {
                    if (classPath.isNullOrBlank() || mainClass.isNullOrBlank()) return null
                    listOf("-cp", classPath, mainClass) + arguments
                } else {
                    arguments
                }
            return CommandLine(executable, all.joinToString(" ", transform = ::quoted))
        }

        /** Windows command-line quoting: an argument with spaces or quotes goes between double quotes. */
        private fun quoted(argument: String): String =
            if (argument.isNotEmpty() && argument.none { it == ' ' || it == '\t' || it == '"' }) {
                argument
            } else {
                "\"" + argument.replace("\"", "\\\"") + "\""
            }
    }
}
