/*
 * Reads the awt.toolkit.name system property and sets it to the X11 toolkit name unless a value is
 * already present.
 */
package fr.selsalin.dostuff.window

internal object AwtToolkitBootstrap {
    const val TOOLKIT_NAME_PROPERTY = "awt.toolkit.name"
    const val X_TOOLKIT = "XToolkit"
    const val WAYLAND_TOOLKIT = "WLToolkit"

    fun forceX11(): Boolean {
        // Any non-blank existing value is kept, and false tells the caller nothing was changed.
        if (configuredToolkitName()?.isNotBlank() == true) return false
        System.setProperty(TOOLKIT_NAME_PROPERTY, X_TOOLKIT)
        return true
    }

    fun configuredToolkitName(): String? = System.getProperty(TOOLKIT_NAME_PROPERTY)

    fun isNativeWaylandToolkitRequested(): Boolean =
        configuredToolkitName() == WAYLAND_TOOLKIT
}
