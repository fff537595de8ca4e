/*
 * Works on the real SQLite schema under a temporary home. Every `factory().open()` reaches the
 * same database file, because each factory is built from the same home. `fill` writes three items,
 * their effect lines and one set through the generated queries. The tests then read them back and
 * search them through EncyclopediaRepositoryImpl, and check how `user_version` drives an upgrade
 * or a rebuild. A last test fills the catalogue from a gameDataServer and checks that a failed
 * sync keeps the stored rows.
 */
package fr.selsalin.dostuff.data

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import fr.selsalin.dostuff.TestDirectories
import fr.selsalin.dostuff.gameDataServer
import fr.selsalin.dostuff.data.database.DofusDatabase
import fr.selsalin.dostuff.data.database.DofusDatabaseFactory
import fr.selsalin.dostuff.data.encyclopedia.DofusDbClient
import fr.selsalin.dostuff.data.encyclopedia.EncyclopediaRepositoryImpl
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.common.getOrNull
import fr.selsalin.dostuff.domain.model.CharacteristicThreshold
import fr.selsalin.dostuff.domain.model.EncyclopediaAvailability
import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.domain.model.GameMasterVisibility
import fr.selsalin.dostuff.domain.model.ItemQuery
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull

class CatalogueTest {
    @TempDir
    lateinit var home: Path

    private fun factory() = DofusDatabaseFactory(TestDirectories(home).directories)

    /**
     * `apCost` fills the three columns after it, which are null for items without it. Item 3 is
     * the only one given an AP cost.
     */
    private fun DofusDatabase.item(id: Long, slot: String, name: String, level: Long, setId: Long? = null, apCost: Long? = null) =
        itemQueries.insert(
            id, 16, 10, slot, id, level, 5, setId, "", 0, apCost, 1, 1, apCost?.let { 25 }, apCost?.let { 5 },
            null, 0, 0, 1, "Chapeau", name, name, name.lowercase(), "",
        )

    private fun fill(database: DofusDatabase) {
        database.item(1, "HAT", "Coiffe du Bouftou", 10, setId = 7)
        database.item(2, "RING", "Anneau d'Été", 50)
        database.item(3, "WEAPON", "Épée (MJ)", 100, apCost = 4)
        // The assertion below reads this line back as characteristic 11 with best value 30.
        database.itemEffectQueries.insert(1, 0, 11, 125, 0, 1, 10, 30)
        database.itemEffectQueries.insert(1, 1, 25, 138, 0, 1, 0, 0) // a fixed zero adds nothing
        database.itemEffectQueries.insert(3, 0, 0, 99, 0, 2, 10, 20) // a weapon attack line
        database.itemSetQueries.insertSet(7, 10, "Panoplie du Bouftou", "Gobball Set")
        database.itemSetQueries.insertMember(7, 1)
        // The assertion below reads this bonus back for 2 members as characteristic 10 with best
        // value 15.
        database.itemSetQueries.insertBonus(7, 2, 0, 10, 118, 0, 15, 15)
    }

    /**
     * No test server listens on this address; these tests read only what is already stored.
     */
    private fun encyclopedia(database: DofusDatabase) =
        EncyclopediaRepositoryImpl(database, DofusDbClient(baseUrl = "http://127.0.0.1:9"), TestDirectories)

    @Test
    fun `the catalogue stores items and sets in the real schema and the encyclopedia searches them`() = runTest {
        fill(factory().open())
        val repository = encyclopedia(factory().open()) // a later session reads the same file

        val hat = repository.itemById(1).getOrNull()!!
        assertEquals(listOf(11 to 30), hat.effects.map { it.characteristicId to it.bestValue })
        assertEquals(mapOf(2 to listOf(10 to 15)), repository.setById(7).getOrNull()!!.bonuses.mapValues { (_, it) -> it.map { e -> e.characteristicId to e.bestValue } })
        val sword = repository.itemById(3).getOrNull()!!
        assertEquals(10..20, sword.weapon!!.damageLines.single().let { it.minimum..it.bestValue })

        // The cast throws on a Failure, which fails the test.
        suspend fun names(query: ItemQuery) = (repository.search(query) as Outcome.Success).value.map { it.id }
        assertEquals(listOf(2), names(ItemQuery(text = "ete"))) // accents and case folded
        assertEquals(listOf(1, 2), names(ItemQuery())) // the game-master sword stays hidden
        assertEquals(listOf(3), names(ItemQuery(gameMasterItems = GameMasterVisibility.ONLY)))
        // Only the hat carries characteristic 11, with best value 30.
        assertEquals(listOf(1), names(ItemQuery(thresholds = listOf(CharacteristicThreshold(11, 20)))))
        // The only hat is level 10, outside 20..200, so nothing matches.
        assertEquals(emptyList(), names(ItemQuery(slots = mapOf(EquipmentSlot.HAT to emptySet()), levelRange = 20..200)))
        // An unknown id gives a Failure rather than a null item.
        assertIs<Outcome.Failure>(repository.itemById(99))
    }

    @Test
    fun `a catalogue of an older compatible schema is upgraded in place, an incompatible one rebuilt`() {
        // A raw JDBC connection to the same file, outside the factory, so the schema can be
        // altered behind it; each call opens a new connection.
        fun driver() = JdbcSqliteDriver("jdbc:sqlite:${factory().databaseFile()}")
        fill(factory().open())

        // Version 9 with a dropped table stands for an older compatible schema. Opening recreates
        // the table and keeps the existing set.
        driver().execute(null, "PRAGMA user_version = 9", 0)
        driver().execute(null, "DROP TABLE appearanceItem", 0)
        val upgraded = factory().open()
        assertEquals(1, upgraded.itemSetQueries.selectAllSets().executeAsList().size)
        assertEquals(0, upgraded.appearanceQueries.countByType().executeAsList().size) // the table is back

        // Version 3 counts as incompatible: opening rebuilds the catalogue empty.
        driver().execute(null, "PRAGMA user_version = 3", 0)
        assertNull(factory().open().itemQueries.selectAll().executeAsList().firstOrNull())
    }

    @Test
    fun `a sync fills the catalogue from the game-data API page by page, and an empty answer keeps it`() = runBlocking {
        // Each hat's level and strength value equal its id, so hat 42 reads back as characteristic
        // 10 with 42.
        val hats = (1..60).map { """{"id":$it,"typeId":16,"level":$it,"name":{"fr":"Coiffe $it"},"effects":[{"from":$it,"characteristic":10,"effectId":118,"category":1}]}""" }
        val collections = mutableMapOf(
            "characteristics" to listOf("""{"id":10,"keyword":"strength"}"""),
            "item-types" to listOf(
                """{"id":16,"superTypeId":10,"name":{"fr":"Chapeau"}}""", """{"id":48,"superTypeId":9,"name":{"fr":"Minerai"}}""",
                """{"id":113,"superTypeId":22,"name":{"fr":"Apparat"}}""",
            ),
            "items" to hats + """{"id":300,"typeId":48,"level":5,"name":{"fr":"Fer"}}""" + """{"id":400,"typeId":113,"name":{"fr":"Cape d'apparat"}}""",
            "recipes" to listOf("""{"resultId":1,"resultLevel":1,"jobId":24,"ingredientIds":[300],"quantities":[2]}"""),
            "jobs" to listOf("""{"id":24,"name":{"fr":"Forgeron"}}"""),
        )
        val server = gameDataServer(collections)
        try {
            val client = DofusDbClient(baseUrl = "http://127.0.0.1:${server.address.port}")
            val repository = EncyclopediaRepositoryImpl(factory().open(), client, TestDirectories)
            // The 60 counted are the hats alone; the resource and the appearance item are not part
            // of the count.
            assertEquals(Outcome.Success(60), repository.synchronize())
            assertIs<EncyclopediaAvailability.Ready>(repository.observeAvailability().first())
            assertEquals(60, (repository.search(ItemQuery()) as Outcome.Success).value.size) // two pages of 50 and 10
            assertEquals(listOf(10 to 42), repository.itemById(42).getOrNull()!!.effects.map { it.characteristicId to it.bestValue })
            assertEquals("Fer", repository.resourceById(300).getOrNull()!!.name)

            // The server reads the map on each request, so the next sync sees no items.
            collections["items"] = emptyList()
            // An empty items answer is a failure, and the catalogue stays Ready with its 60 rows,
            // checked below through a fresh connection.
            assertIs<Outcome.Failure>(repository.synchronize())
            assertIs<EncyclopediaAvailability.Ready>(repository.observeAvailability().first())
            assertEquals(60L, factory().open().itemQueries.count().executeAsOne())
        } finally {
            server.stop(0)
        }
    }
}
