package fr.selsalin.dostuff.app

import kotlin.test.Test
import kotlin.test.assertEquals

/** J26 and J27: the headless modes' exit codes on this platform. */
class CommandLineModesTest {
    @Test
    fun `the capture helper without its game port answers the usage exit code`() {
        assertEquals(64, CaptureHelperMain.run(listOf("--capture-helper", "--port", "40123", "--token", "t")))
    }

    @Test
    fun `installing the service from a Java launcher is refused with 1`() {
        // The test runs under `java`: a development run, so no task tool is ever started.
        assertEquals(1, ServiceInstallMain.run(install = true))
    }
}
