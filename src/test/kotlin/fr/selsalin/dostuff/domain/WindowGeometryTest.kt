/*
 * These tests round-trip a window geometry through a file-backed repository in a temporary
 * directory, then check how it is restored. RestoreWindowGeometryUseCase reads the saved geometry
 * and fits it onto the screens passed in. If nothing is saved, or the window overlaps no screen,
 * it returns the fallback. fittedTo clamps the size to the smallest screen and keeps position and
 * the maximised flag.
 */
package fr.selsalin.dostuff.domain

import fr.selsalin.dostuff.TestDirectories
import fr.selsalin.dostuff.data.storage.JsonFileStore
import fr.selsalin.dostuff.data.window.WindowGeometryRepositoryImpl
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.ScreenBounds
import fr.selsalin.dostuff.domain.model.WindowGeometry
import fr.selsalin.dostuff.domain.model.fittedTo
import fr.selsalin.dostuff.domain.usecase.window.RestoreWindowGeometryUseCase
import fr.selsalin.dostuff.domain.usecase.window.SaveWindowGeometryUseCase
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals

class WindowGeometryTest {
    @TempDir
    lateinit var home: Path

    private val wide = ScreenBounds(0, 0, 1920, 1080)
    private val fallback = WindowGeometry(null, null, 1280, 800, false)

    @Test
    fun `a saved window comes back on the screen it overlaps, pulled inside it`() = runTest {
        // Each test gets its own TempDir, so the repository starts with nothing saved.
        val repository = WindowGeometryRepositoryImpl(TestDirectories(home).directories, JsonFileStore(), TestDirectories)
        val restore = RestoreWindowGeometryUseCase(repository)

        assertEquals(Outcome.Success(fallback), restore(listOf(wide), fallback)) // nothing saved yet
        SaveWindowGeometryUseCase(repository)(WindowGeometry(1800, 900, 400, 300, true))
        // A fresh repository over the same directory shows the saved value survives outside the
        // first instance.
        val reopened = RestoreWindowGeometryUseCase(
            WindowGeometryRepositoryImpl(TestDirectories(home).directories, JsonFileStore(), TestDirectories),
        )
        // 1800 + 400 overruns 1920, so x becomes 1520. 900 + 300 overruns 1080, so y becomes 780.
        assertEquals(Outcome.Success(WindowGeometry(1520, 780, 400, 300, true)), reopened(listOf(wide), fallback))
        // A window left on a monitor that is gone gives way to the fallback.
        SaveWindowGeometryUseCase(repository)(WindowGeometry(3000, 100, 400, 300, false))
        // x = 3000 lies beyond the 1920-wide screen, so the window overlaps nothing and the
        // fallback is returned.
        assertEquals(Outcome.Success(fallback), reopened(listOf(wide), fallback))
    }

    @Test
    fun `fitting clamps the size to the smallest screen and keeps the rest`() {
        val saved = WindowGeometry(10, 20, 2400, 1400, true)
        val screens = listOf(wide, ScreenBounds(1920, 0, 1280, 1024))
        // Width and height come from the 1280 × 1024 screen, the smallest in each dimension. The
        // position and the flag are kept.
        assertEquals(WindowGeometry(10, 20, 1280, 1024, true), saved.fittedTo(screens))
        // With no screens, the geometry comes back unchanged.
        assertEquals(saved, saved.fittedTo(emptyList()))
    }
}
