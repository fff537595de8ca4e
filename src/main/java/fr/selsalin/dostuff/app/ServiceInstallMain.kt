/*
 * Installs or removes the capture service's scheduled task by driving the Windows `schtasks` tool,
 * returning 0 on success and 1 on failure as a process exit code. `run` first requires a
 * non-development executable path, then branches. Installing reads the user's SID from `whoami`,
 * writes a task definition to a temporary UTF-16 file, creates the task from it and starts it.
 * Removing ends the task, then deletes it. Each child process is read to the end of its output and
 * then waited on for at most 30 seconds.
 */
package fr.selsalin.dostuff.app

import fr.selsalin.dostuff.data.prices.capture.windows.StartupTaskCommands
import io.github.oshai.kotlinlogging.KotlinLogging

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

private val logger = KotlinLogging.logger {}

/**
 * Installs or removes the capture service's scheduled task.
 *
 * Refuses to run from a development process.
 */
object ServiceInstallMain {

    fun run(install: Boolean): Int {
        // The platform may not report the command path, and a missing path is refused like a
        // development one.
        val executable = ProcessHandle.current().info().command().orElse(null)
        if (executable == null || StartupTaskCommands.isDevelopment(executable)) {
            logger.error { "The capture service task can only be changed from the installed application" }
            return 1
        }
        return if (install) register(executable) else remove()
    }

    /** Registers the task for the current user, then starts it. */
    private fun register(executable: String): Int {
        val sid = currentUserSid()
            ?: run {
                logger.error { "The current user's security identifier could not be read" }
                return 1
            }
        val file = writeTaskDefinition(StartupTaskCommands.taskDefinitionXml(executable, sid)) ?: return 1
        return try {
            val created = runSchtasks(StartupTaskCommands.createArguments(file.absolutePath))
            // When creation fails the task is not started, and the `finally` still deletes the
            // temporary file.
            if (created != 0) return 1
            // The start's exit code is logged but not checked, so success depends only on
            // creation.
            runSchtasks(StartupTaskCommands.runArguments())
            0
        } finally {
            file.delete()
        }
    }

    private fun currentUserSid(): String? {
        val output = runCapturing(listOf("whoami", "/user", "/fo", "list")) ?: return null
        // Takes the first matching SID in the output, or null when there is none.
        return SID_PATTERN.find(output)?.value
    }

    private fun writeTaskDefinition(xml: String): File? =
        try {
            val file = File.createTempFile("dostuff-capture-task", ".xml")
            // Written as UTF-16 (LE) with a byte-order mark.
            file.writeBytes(UTF16_BOM + xml.toByteArray(Charsets.UTF_16LE))
            file
        } catch (failure: IOException) {
            logger.error(failure) { "The capture task definition could not be written" }
            null
        }

    private fun runCapturing(arguments: List<String>): String? =
        try {
            val process = ProcessBuilder(arguments).redirectErrorStream(true).start()
            // The whole output is read before waiting, so the 30-second limit starts only once the
            // child closes its output.
            val output = process.inputStream.readBytes().toString(Charsets.UTF_8)
            // On timeout the process is destroyed and its output is dropped.
            if (process.waitFor(30, TimeUnit.SECONDS)) output else null.also { process.destroy() }
        } catch (failure: IOException) {
            logger.error(failure) { "A command could not be run: ${arguments.joinToString(" ")}" }
            null
        } catch (_: InterruptedException) {
            // Restores the interrupt flag so that callers can still see the interruption.
            Thread.currentThread().interrupt()
            null
        }

    /** Stops a running instance, then deletes the task; only the deletion's result counts. */
    private fun remove(): Int {
        // Ending can fail when the task isn't running, so its result is ignored.
        runSchtasks(StartupTaskCommands.endArguments())
        return if (runSchtasks(StartupTaskCommands.deleteArguments()) == 0) 0 else 1
    }

    /** Runs `schtasks` and relays its output, stderr included, to the log. */
    private fun runSchtasks(arguments: List<String>): Int =
        try {
            val process = ProcessBuilder(arguments).redirectErrorStream(true).start()
            val output = process.inputStream.readBytes().toString(Charsets.UTF_8).trim()
            if (!process.waitFor(30, TimeUnit.SECONDS)) {
                process.destroy()
                logger.error { "schtasks timed out: ${arguments.joinToString(" ")}" }
                1
            } else {
                logger.info { "schtasks exit ${process.exitValue()}: $output" }
                process.exitValue()
            }
        } catch (failure: IOException) {
            logger.error(failure) { "schtasks could not be run" }
            1
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            1
        }

    // Matches an account SID (`S-1-5-21-…`), not a service SID such as `S-1-5-80-…`.
    private val SID_PATTERN = Regex("""S-1-5-21(?:-\d+)+""")

    private val UTF16_BOM = byteArrayOf(0xFF.toByte(), 0xFE.toByte())
}
