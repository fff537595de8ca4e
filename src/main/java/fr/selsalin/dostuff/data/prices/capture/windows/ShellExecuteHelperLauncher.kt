/*
 * Starts the capture helper elevated through the Windows shell and wraps its process handle so it
 * can be polled. launch builds the command line from the running process's executable, class path
 * and main class through HelperCommand. It then calls ShellExecuteEx inside a COM apartment opened
 * for that call. A declined prompt becomes Refused, any other error becomes Failed, and success
 * becomes Started. The returned Win32Process owns the process handle: exitCode polls it without
 * blocking, and close releases it.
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

import fr.selsalin.dostuff.data.prices.capture.helper.HelperCommand

import io.github.oshai.kotlinlogging.KotlinLogging

private val logger = KotlinLogging.logger {}

/**
 * Launches the helper through `ShellExecuteEx` with the `runas` verb.
 *
 * `SEE_MASK_NOCLOSEPROCESS` returns the process handle, which [Win32Process]
 * polls for the exit code.
 *
 * The executable and arguments are derived from the running process.
 */
class ShellExecuteHelperLauncher(
    private val command: String? = ProcessHandle.current().info().command().orElse(null),
    private val classPath: String? = System.getProperty("java.class.path"),
    private val mainClass: String? = System
        .getProperty("sun.java.command")
        ?.substringBefore(' ')
        ?.takeIf { it.isNotBlank() },
) : HelperLauncher {
    override fun launch(port: Int, token: String, gamePort: Int): HelperLaunch {
        // Without the path of the running executable there is nothing to relaunch elevated, so the
        // launch fails before the shell is involved.
        val executable = command ?: return HelperLaunch.Failed(
            "The executable of the running process is unknown",
            null,
        )
        // HelperCommand.build returns null when no line can be described, such as a run with an
        // unknown class path or main class. That case is reported as Failed, not Refused.
        val line = HelperCommand.build(executable, classPath, mainClass, port, token, gamePort)
            ?: return HelperLaunch.Failed("The development launch cannot be described: class path or main class unknown", null)

        logger.info { "Launching the capture helper elevated: ${line.file}" }

        val information = ShellAPI.SHELLEXECUTEINFO().apply {
            // SEE_MASK_NOCLOSEPROCESS | SEE_MASK_NOASYNC | SEE_MASK_FLAG_NO_UI
            fMask = 0x540
            lpVerb = "runas"
            lpFile = line.file
            lpParameters = line.parameters
            nShow = WinUser.SW_HIDE
        }

        // ShellExecuteEx may use COM, so the current thread gets a COM apartment
        // (COINIT_APARTMENTTHREADED | COINIT_DISABLE_OLE1DDE).
        val apartment = Ole32.INSTANCE.CoInitializeEx(Pointer.NULL, 6)
        try {
            if (!Shell32.INSTANCE.ShellExecuteEx(information)) {
                val error = Native.getLastError()
                // ShellExecuteEx reports ERROR_CANCELLED when the UAC prompt is declined.
                // ElevatedHelperCapture turns Refused into an Unsupported error rather than a
                // storage error.
                if (error == WinError.ERROR_CANCELLED) {
                    logger.info { "The user refused the elevation of the capture helper" }
                    return HelperLaunch.Refused
                }
                return HelperLaunch.Failed("ShellExecuteEx failed with Win32 error $error", null)
            }
        } finally {
            // A non-negative HRESULT (S_OK, or S_FALSE when the thread already had this apartment)
            // must be balanced by CoUninitialize. A negative one, such as a thread already in
            // another apartment mode, must not be.
            if (apartment.toInt() >= 0) {
                Ole32.INSTANCE.CoUninitialize()
            }
        }
        return HelperLaunch.Started(Win32Process(information.hProcess))
    }

    private class Win32Process(private val handle: WinNT.HANDLE?) : HelperProcess {
        override fun exitCode(): Int? {
            val process = handle ?: return null
            // A zero timeout makes this a non-blocking poll: only WAIT_OBJECT_0, meaning the
            // process has ended, goes on to read the code. A null handle always reports the
            // process as still running.
            if (Kernel32.INSTANCE.WaitForSingleObject(process, 0) != WinBase.WAIT_OBJECT_0) {
                return null
            }
            val code = IntByReference()
            // If the code cannot be read, -1 still tells the caller that the process has ended.
            return if (Kernel32.INSTANCE.GetExitCodeProcess(process, code)) code.value else -1
        }

        override fun close() {
            // The handle was returned because of SEE_MASK_NOCLOSEPROCESS, so releasing it falls to
            // this object. Closing the handle does not end the process.
            handle?.let(Kernel32.INSTANCE::CloseHandle)
        }
    }
    private companion object
}
