/*
 * Checks that the user's choices outlive a session by building a new repository for every single
 * call, so each read goes back to the files under the temporary home. The first test writes
 * settings through the use cases, then reads them back through a fresh repository and checks that
 * out-of-range numbers come back within their bounds and that a reset leaves the welcome
 * acknowledged. The second writes a preferences document by hand and checks that each bad field
 * falls back on its own. The third runs the followed and banned lists through SetItemListedUseCase
 * and checks that the two lists stay independent.
 */
package fr.selsalin.dostuff.data

import fr.selsalin.dostuff.TestDirectories
import fr.selsalin.dostuff.data.itemlists.ItemListsRepositoryImpl
import fr.selsalin.dostuff.data.preferences.PreferencesRepositoryImpl
import fr.selsalin.dostuff.data.storage.JsonFileStore
import fr.selsalin.dostuff.domain.model.AppPreferences
import fr.selsalin.dostuff.domain.model.ItemList
import fr.selsalin.dostuff.domain.model.ItemLists
import fr.selsalin.dostuff.domain.model.CalculatorDefaults
import fr.selsalin.dostuff.domain.model.ThemeMode
import fr.selsalin.dostuff.domain.model.prices.GameServer
import fr.selsalin.dostuff.domain.usecase.itemlists.SetItemListedUseCase
import fr.selsalin.dostuff.domain.usecase.preferences.ResetAppPreferencesUseCase
import fr.selsalin.dostuff.domain.usecase.preferences.SetCalculatorDefaultsUseCase
import fr.selsalin.dostuff.domain.usecase.preferences.SetThemeModeUseCase
import fr.selsalin.dostuff.domain.usecase.preferences.SetWelcomeAcknowledgedUseCase
import fr.selsalin.dostuff.domain.usecase.prices.SetGameServerUseCase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals

/** The user's choices kept in the configuration directory: preferences and followed or banned items. */
class PreferencesTest {
    /**
     * A fresh home per test keeps one test's files from leaking into another.
     */
    @TempDir
    lateinit var home: Path

    /**
     * Each call builds a new repository with nothing held in memory, which stands in for a new
     * session of the app.
     */
    private fun repository() = PreferencesRepositoryImpl(TestDirectories(home).directories, JsonFileStore(), TestDirectories)

    @Test
    fun `settings persist across sessions, out-of-range numbers held to their bounds, and a reset keeps the welcome`() = runTest {
        SetThemeModeUseCase(repository())(ThemeMode.LIGHT)
        SetGameServerUseCase(repository())(GameServer.DRACONIROS)
        SetWelcomeAcknowledgedUseCase(repository())(true)
        // Both numbers are out of range on purpose: 99 threads and a negative action-point
        // minimum.
        SetCalculatorDefaultsUseCase(repository())(CalculatorDefaults.default.copy(solverThreads = 99, minimumActionPoints = -3))

        // Read back through a repository that took no part in the writes above, so the values must
        // come from the file.
        val reread = repository().observe().first()
        assertEquals(ThemeMode.LIGHT, reread.themeMode)
        assertEquals(GameServer.DRACONIROS, reread.gameServer)
        // Each number is held to its bound: 99 comes back as 32 and -3 as 0.
        assertEquals(32 to 0, reread.calculator.solverThreads to reread.calculator.minimumActionPoints)

        ResetAppPreferencesUseCase(repository())()
        // Apart from welcomeAcknowledged, everything returns to its default, including the theme
        // and the game server set above.
        assertEquals(AppPreferences.default.copy(welcomeAcknowledged = true), repository().observe().first())
    }

    @Test
    fun `a stored document with unknown or out-of-range values falls back field by field`() = runTest {
        // The file the repository reads under the home that TestDirectories is given; writing it
        // first lets the test control the stored document exactly.
        val file = home.resolve("config/dostuff/preferences.json")
        Files.createDirectories(file.parent)
        // The theme is stored in lower case, the accent colour is not a known value, solverThreads
        // is 0 and gameServerId is an id no server has.
        Files.writeString(
            file,
            """{"themeMode":"light","accentColor":"NOPE","titleBarMode":"AUTO","solverThreads":0,
               "minimumActionPoints":14,"gameServerId":9999,"priceSync":true}""",
        )
        val read = repository().observe().first()
        assertEquals(ThemeMode.LIGHT, read.themeMode)
        assertEquals(AppPreferences.default.accentColor, read.accentColor)
        // The stored 0 threads reads back as 8, while 14 action points is kept as stored.
        assertEquals(8 to 14, read.calculator.solverThreads to read.calculator.minimumActionPoints)
        // An unknown server id becomes null rather than failing the whole document.
        assertEquals(null, read.gameServer)
        assertEquals(true, read.priceSync)
    }

    @Test
    fun `followed and banned items persist, each list on its own`() = runTest {
        // A local builder, so that each step below goes through a new repository as well.
        fun lists() = ItemListsRepositoryImpl(TestDirectories(home).directories, JsonFileStore(), TestDirectories)
        SetItemListedUseCase(lists())(ItemList.FOLLOWED, 100, included = true)
        SetItemListedUseCase(lists())(ItemList.FOLLOWED, 101, included = true)
        SetItemListedUseCase(lists())(ItemList.BANNED, 100, included = true)
        // This removes 100 from FOLLOWED only; the BANNED entry added just above stays.
        SetItemListedUseCase(lists())(ItemList.FOLLOWED, 100, included = false)
        // 100 ends up banned but not followed, and 101 is followed; removing an id from one list
        // leaves the other list alone.
        assertEquals(ItemLists(banned = setOf(100), followed = setOf(101)), lists().observe().first())
    }
}
