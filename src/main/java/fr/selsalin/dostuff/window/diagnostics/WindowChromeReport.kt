package fr.selsalin.dostuff.window.diagnostics

import fr.selsalin.dostuff.window.AwtToolkitBootstrap
import fr.selsalin.dostuff.window.WindowChromeConfig
import java.awt.GraphicsDevice
import java.awt.GraphicsEnvironment
import java.awt.Toolkit

/**
 * What the window chrome can do on this host: the AWT toolkit, the desktop session, the title-bar
 * strategy the configuration leads to, each capability with whether it is available, and what is
 * missing or altered.
 */
data class WindowChromeReport(
    val toolkit: String,
    val sessionType: String,
    val strategy: String,
    val capabilities: List<Pair<String, Boolean>>,
    val degradations: List<String>,
)

/** The title-bar strategy a configuration leads to, as shown to the user. */
fun windowChromeStrategy(config: WindowChromeConfig): String =
    if (config.systemTitleBar) "Barre de titre du système" else "Barre de titre dessinée par l'application"

/** Reads the current host and describes how a window built with [config] is framed on it. */
fun currentWindowChromeReport(config: WindowChromeConfig): WindowChromeReport {
    val headless = GraphicsEnvironment.isHeadless()
    // Without a display, asking AWT for its toolkit or screens only yields the headless stand-ins.
    val toolkit = if (headless) "headless" else Toolkit.getDefaultToolkit().javaClass.simpleName
    val sessionType = sessionType()
    val translucency = !headless && GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice
        .isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT)
    val customTitleBar = !config.systemTitleBar && !headless
    val linux = System.getProperty("os.name").orEmpty().startsWith("Linux", ignoreCase = true)
    val degradations = buildList {
        if (headless) add("Aucun affichage : aucune fenêtre ne peut s'ouvrir.")
        if (toolkit == AwtToolkitBootstrap.WAYLAND_TOOLKIT || AwtToolkitBootstrap.isNativeWaylandToolkitRequested()) {
            add("Boîte à outils Wayland native : Compose ne peut pas y dessiner ; lancer sans -Dawt.toolkit.name=WLToolkit.")
        } else if (sessionType == "wayland") {
            add("Session Wayland : la fenêtre passe par XWayland.")
        }
        if (customTitleBar && linux) {
            add("Barre de titre dessinée par l'application : pas d'ancrage natif aux bords de l'écran.")
        }
    }
    return WindowChromeReport(
        toolkit = toolkit,
        sessionType = sessionType,
        strategy = windowChromeStrategy(config),
        capabilities = listOf(
            "Fenêtre sans décoration système" to !headless,
            "Déplacement par la barre de titre" to !headless,
            "Boutons de fenêtre dessinés par l'application" to customTitleBar,
            "Translucidité par pixel" to translucency,
        ),
        degradations = degradations,
    )
}

private fun sessionType(): String {
    System.getenv("XDG_SESSION_TYPE")?.takeIf(String::isNotBlank)?.let { return it.lowercase() }
    val os = System.getProperty("os.name").orEmpty()
    return when {
        os.startsWith("Windows", ignoreCase = true) -> "windows"
        os.startsWith("Mac", ignoreCase = true) -> "macos"
        !System.getenv("WAYLAND_DISPLAY").isNullOrBlank() -> "wayland"
        !System.getenv("DISPLAY").isNullOrBlank() -> "x11"
        else -> "unknown"
    }
}
