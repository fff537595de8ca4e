package fr.selsalin.dostuff.app

import androidx.compose.ui.window.application
import fr.selsalin.dostuff.app.di.AppKoin
import fr.selsalin.dostuff.window.AwtToolkitBootstrap
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlin.system.exitProcess

private val logger = KotlinLogging.logger {}

fun main(args: Array<String>) {
    // Each headless mode is checked before the AWT setup and exits the process, so no window or
    // toolkit is ever started for it. When several flags are given, only the first matching one
    // runs.
    if (args.contains("--capture-helper")) {
        exitProcess(CaptureHelperMain.run(args.toList()))
    }
    if (args.contains("--capture-service")) {
        exitProcess(CaptureServiceMain.run(args.toList()))
    }
    // The installer run is a command-line task, not a window: it has to end and return an exit
    // code, which a running application never does.
    if (args.contains("--install-service")) {
        exitProcess(ServiceInstallMain.run(install = true))
    }
    if (args.contains("--uninstall-service")) {
        exitProcess(ServiceInstallMain.run(install = false))
    }
    // Must run before `application` opens a window and AWT loads its toolkit.
    AwtToolkitBootstrap.forceX11()
    val koin = AppKoin.start()
    val appServices = AppServices(koin.koin)
    appServices.start()
    logger.info {
        val awtToolkit =
            AwtToolkitBootstrap.configuredToolkitName()?.takeIf { it.isNotBlank() }
                ?: "unset, AWT will pick its default"
        "Starting the application; AWT toolkit requested by this process: $awtToolkit"
    }
    // This only logs; startup continues and window creation is left to fail.
    if (AwtToolkitBootstrap.isNativeWaylandToolkitRequested()) {
        logger.error {
            "This process requested the native Wayland toolkit (-Dawt.toolkit.name=WLToolkit). Compose for Desktop " +
                "cannot render on it: Skiko needs an X11 drawing surface, so window creation is about to fail with " +
                "\"Can't lock DrawingSurface\". Drop the flag to run on XWayland, which is the supported path and " +
                "where the custom title bar works. See docs/linux.md."
        }
    }
    // Told not to end the process itself, application returns only once the window is closed, so
    // services stop after the UI has gone; the process then ends as Compose would have ended it.
    application(exitProcessOnExit = false) {
        AppRoot()
    }
    appServices.stop()
    logger.info { "Application stopped" }
    exitProcess(0)
}
