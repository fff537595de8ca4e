/*
 * Registers or removes a Windows startup task by relaunching the packaged application elevated
 * with an install or uninstall flag. It reports whether the task exists by running a query command
 * rather than by remembering what was asked. StartupTask decides support from the OS name and from
 * whether the executable is a development one. It builds the elevated line through
 * CaptureServiceCommand and hands it to an ElevatedCommand. ShellExecuteElevatedCommand runs that
 * line through ShellExecuteEx, blocks until it ends, and maps refusal and non-zero exits to
 * failures. SchtasksTaskQuery runs the query process and turns any failure to run it into exit
 * code 1.
 */
package fr.selsalin.dostuff.data.prices.capture.windows

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Ole32
import com.sun.jna.platform.win32.Shell32
import com.sun.jna.platform.win32.ShellAPI
import com.sun.jna.platform.win32.WinBase
import com.sun.jna.platform.win32.WinError
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.platform.win32.WinUser
import com.sun.jna.ptr.IntByReference

import fr.selsalin.dostuff.data.prices.capture.CaptureHost
import fr.selsalin.dostuff.data.prices.capture.helper.CaptureServiceCommand
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.error.DomainError
import fr.selsalin.dostuff.domain.model.prices.StartupService

import io.github.oshai.kotlinlogging.KotlinLogging

import java.io.IOException
import java.util.concurrent.TimeUnit

private val logger = KotlinLogging.logger {}

/**
 * Registers the startup task through the UAC prompt and reports its status by querying it
 * rather than by remembering what was asked.
 */
class StartupTask(
    private val osName: String? = System.getProperty("os.name"),
    private val executable: String? = ProcessHandle.current().info().command().orElse(null),
    private val classPath: String? = System.getProperty("java.class.path"),
    private val mainClass: String? = System
        .getProperty("sun.java.command")
        ?.substringBefore(' ')
        ?.takeIf { it.isNotBlank() },
    private val elevated: ElevatedCommand = ShellExecuteElevatedCommand(),
    private val query: TaskQuery = SchtasksTaskQuery(),
) {
    fun status(): StartupService {
        // The task is queried only when supported, so on other systems or in development no query
        // process starts and registered stays false.
        val supported = CaptureHost.isWindows(osName) && !StartupTaskCommands.isDevelopment(executable)
        return StartupService(
            supported = supported,
            registered = supported &&
                StartupTaskCommands.isRegistered(query.exitCode(StartupTaskCommands.queryArguments())),
        )
    }

    // install relies on the checks in elevate, so on a non-Windows system it fails with
    // Unsupported("packaged").
    fun install(): Outcome<Unit> = elevate("--install-service")

    fun remove(): Outcome<Unit> {
        // Unlike install, remove treats a non-Windows system as already done and returns success
        // without prompting.
        if (!CaptureHost.isWindows(osName)) return Outcome.Success(Unit)
        return elevate("--uninstall-service")
    }

    private fun elevate(flag: String): Outcome<Unit> {
        // Only the packaged application on Windows registers the task.
        val executablePath = executable
        // A non-Windows system, an unknown executable and a development executable all yield the
        // same Unsupported("packaged") failure, so callers cannot tell them apart.
        if (!CaptureHost.isWindows(osName) || executablePath == null ||
            StartupTaskCommands.isDevelopment(executablePath)
        ) {
            return Outcome.Failure(DomainError.Unsupported("packaged"))
        }
        // A null line from CaptureServiceCommand is reported the same way as an unpackaged run.
        val line = CaptureServiceCommand.elevatedLine(executablePath, classPath, mainClass, flag)
            ?: return Outcome.Failure(DomainError.Unsupported("packaged"))
        // With ShellExecuteElevatedCommand, this call blocks until the elevated process has ended.
        return elevated.run(line.file, line.parameters)
    }

    private companion object
}

/**
 * Queries the scheduled task by running the given command line.
 *
 * A query that cannot run at all, or does not end in time, yields exit code 1.
 */
class SchtasksTaskQuery : TaskQuery {
    override fun exitCode(arguments: List<String>): Int {
        return try {
            // Merging stderr into stdout lets one read drain both pipes, so the child cannot stall
            // on an error pipe that nobody reads.
            val process = ProcessBuilder(arguments).redirectErrorStream(true).start()
            // readBytes returns only at end of stream, so the ten-second limit below starts once
            // the output has closed. If that limit runs out, the result is 1.
            process.inputStream.readBytes()
            if (process.waitFor(10, TimeUnit.SECONDS)) process.exitValue() else 1
        } catch (failure: IOException) {
            logger.info { "The scheduled task could not be queried: ${failure.message}" }
            1
        } catch (interrupted: InterruptedException) {
            // Restoring the interrupt flag lets the calling thread still see the interruption
            // after 1 is returned.
            Thread.currentThread().interrupt()
            1
        }
    }

    private companion object
}

/**
 * Runs a command elevated through `ShellExecuteEx` with the `runas` verb, with no console
 * window, and waits for it to end.
 */
class ShellExecuteElevatedCommand : ElevatedCommand {
    override fun run(file: String, parameters: String): Outcome<Unit> {
        val information = ShellAPI.SHELLEXECUTEINFO().apply {
            // SEE_MASK_NOCLOSEPROCESS | SEE_MASK_NOASYNC | SEE_MASK_FLAG_NO_UI
            fMask = 0x540
            lpVerb = "runas"
            lpFile = file
            lpParameters = parameters
            nShow = WinUser.SW_HIDE
        }

        // COINIT_APARTMENTTHREADED | COINIT_DISABLE_OLE1DDE
        val apartment = Ole32.INSTANCE.CoInitializeEx(Pointer.NULL, 6)
        try {
            if (!Shell32.INSTANCE.ShellExecuteEx(information)) {
                val error = Native.getLastError()
                // Unlike in the helper launcher, a declined prompt here is reported as an
                // Unsupported("elevation") failure rather than as a separate outcome.
                if (error == WinError.ERROR_CANCELLED) {
                    logger.info { "The user refused the elevation of the startup task" }
                    return Outcome.Failure(DomainError.Unsupported("elevation"))
                }
                return Outcome.Failure(DomainError.Storage("startup task, Win32 error $error", null))
            }
        } finally {
            // As in ShellExecuteHelperLauncher, only a successful CoInitializeEx is balanced by
            // CoUninitialize.
            if (apartment.toInt() >= 0) {
                Ole32.INSTANCE.CoUninitialize()
            }
        }
        return waitFor(information.hProcess)
    }

    private fun waitFor(handle: WinNT.HANDLE?): Outcome<Unit> {
        if (handle == null) {
            // Nothing to wait for without a process handle.
            return Outcome.Success(Unit)
        }
        try {
            // INFINITE blocks the calling thread for as long as the elevated process runs.
            Kernel32.INSTANCE.WaitForSingleObject(handle, WinBase.INFINITE)
            val code = IntByReference()
            val read = Kernel32.INSTANCE.GetExitCodeProcess(handle, code)
            // Only a readable non-zero code counts as a failure, and an unreadable code counts as
            // success. For example, exit 0 gives Success and exit 5 gives Storage("startup task
            // exit 5").
            return if (read && code.value != 0) {
                Outcome.Failure(DomainError.Storage("startup task exit ${code.value}", null))
            } else {
                Outcome.Success(Unit)
            }
        } finally {
            // SEE_MASK_NOCLOSEPROCESS hands ownership of the handle to this code, so it is closed
            // here on every path after the wait.
            Kernel32.INSTANCE.CloseHandle(handle)
        }
    }
    private companion object
}
