package fr.selsalin.dostuff.data.database

import androidx.compose.runtime.internal.StabilityInferred

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver

import fr.selsalin.dostuff.data.storage.AppDirectories

import java.nio.file.Files
import java.nio.file.Path

@StabilityInferred(parameters = 0)
class DofusDatabaseFactory(private val directories: AppDirectories) {
  fun open(): DofusDatabase {
    val file = databaseFile()
    // The parent directory must exist before the JDBC driver opens the file; createDirectories
    // does nothing if it is already there.
    Files.createDirectories(file.parent)
    val driver = driverFor(file)
    // A brand-new file reports 0, because user_version defaults to 0.
    val storedVersion = readSchemaVersion(driver)
    // With stored 0 the schema is created, with 7 to 12 the file is upgraded, 13 falls through and
    // opens as is, and anything below 7 or above 13 is rebuilt.
    when {
      storedVersion == 0L -> {
        DofusDatabase.Schema.create(driver)
        writeSchemaVersion(driver, schemaVersion())
      }
      // The half-open range excludes the current version, so an up-to-date file never takes the
      // upgrade path.
      storedVersion in MINIMUM_COMPATIBLE_SCHEMA..<schemaVersion() -> return openCompatible(driver)
      storedVersion != schemaVersion() -> {
        logger.info {
          "The catalogue was built for schema version $storedVersion and this build expects ${schemaVersion()}; " +
            "discarding it so the next sync rebuilds it."
        }
        // The driver is closed before the delete so its handle on the file is released.
        driver.close()
        Files.deleteIfExists(file)
        val fresh = driverFor(file)
        DofusDatabase.Schema.create(fresh)
        writeSchemaVersion(fresh, schemaVersion())
        return DofusDatabase(fresh)
      }
    }
    // This is reached after a fresh creation and when the stored version already equals
    // schemaVersion.
    return DofusDatabase(driver)
  }

  fun databaseFile(): Path = directories.dataDirectory.resolve("encyclopedia.db")

  /**
   * openCompatible repeats 13 as a literal, so both places must change together.
   */
  fun schemaVersion(): Long = 13L

  private fun driverFor(file: Path): SqlDriver = JdbcSqliteDriver("jdbc:sqlite:${file.toAbsolutePath()}")

  companion object {
    /**
     * The oldest stored schema version that can still be upgraded in place by adding the missing
     * tables. Older catalogues, and ones newer than this build's schema, are rebuilt instead.
     */
    private const val MINIMUM_COMPATIBLE_SCHEMA = 7L

    fun openCompatible(driver: SqlDriver): DofusDatabase {
      val version = readSchemaVersion(driver)
      // Any version outside 7 to 13 makes require throw IllegalArgumentException.
      require(version in MINIMUM_COMPATIBLE_SCHEMA..13L) { "Unsupported catalogue schema: $version" }
      // Each step is guarded by a strict less-than, so the steps accumulate, and IF NOT EXISTS
      // keeps a step harmless when its table is already present.
      if (version < 8L) {
        driver.execute(
          null,
          """CREATE TABLE IF NOT EXISTS itemSpellModifier (
                        itemId INTEGER NOT NULL, position INTEGER NOT NULL, spellId INTEGER NOT NULL,
                        effectId INTEGER NOT NULL, amount INTEGER NOT NULL, PRIMARY KEY (itemId, position))""",
          0,
        )
      }
      if (version < 9L) {
        driver.execute(
          null,
          """CREATE TABLE IF NOT EXISTS itemPrice (
                        serverId INTEGER NOT NULL, itemId INTEGER NOT NULL, name TEXT,
                        averagePrice INTEGER, averageAt INTEGER,
                        lot1 INTEGER, lot10 INTEGER, lot100 INTEGER, lot1000 INTEGER, listingAt INTEGER,
                        updatedAt INTEGER NOT NULL, PRIMARY KEY (serverId, itemId))""",
          0,
        )
        driver.execute(
          null,
          """CREATE TABLE IF NOT EXISTS priceCatalogueState (
                        serverId INTEGER NOT NULL PRIMARY KEY, version TEXT NOT NULL,
                        itemCount INTEGER NOT NULL, syncedAt INTEGER NOT NULL)""",
          0,
        )
      }
      if (version < 10L) {
        driver.execute(
          null,
          """CREATE TABLE IF NOT EXISTS resource (
                        id INTEGER NOT NULL PRIMARY KEY, typeId INTEGER NOT NULL, typeNameFr TEXT NOT NULL,
                        iconId INTEGER NOT NULL, level INTEGER NOT NULL, nameFr TEXT NOT NULL, nameEn TEXT NOT NULL,
                        slugFr TEXT NOT NULL, descriptionFr TEXT NOT NULL)""",
          0,
        )
        driver.execute(null, "CREATE INDEX IF NOT EXISTS resource_type ON resource(typeId)", 0)
      }
      if (version < 11L) {
        driver.execute(
          null,
          """CREATE TABLE IF NOT EXISTS itemOffer (
                        serverId INTEGER NOT NULL, itemId INTEGER NOT NULL, listingId INTEGER NOT NULL,
                        unitPrice INTEGER NOT NULL, stats TEXT NOT NULL, updatedAt INTEGER NOT NULL,
                        PRIMARY KEY (serverId, itemId, listingId))""",
          0,
        )
      }
      // The copy below reads itemPrice and itemOffer, which the version 9 and version 11 steps
      // guarantee exist by this point.
      if (version < 12L) {
        driver.execute(
          null,
          """CREATE TABLE IF NOT EXISTS localItemPrice (
                    serverId INTEGER NOT NULL, itemId INTEGER NOT NULL, name TEXT,
                    averagePrice INTEGER, averageAt INTEGER, lot1 INTEGER, lot10 INTEGER,
                    lot100 INTEGER, lot1000 INTEGER, listingAt INTEGER,
                    updatedAt INTEGER NOT NULL, PRIMARY KEY (serverId, itemId))""",
          0,
        )
        // Keeps only the prices of items that have offers as local prices.
        driver.execute(
          null,
          """INSERT OR IGNORE INTO localItemPrice SELECT * FROM itemPrice
                    WHERE EXISTS (SELECT 1 FROM itemOffer WHERE itemOffer.serverId = itemPrice.serverId
                    AND itemOffer.itemId = itemPrice.itemId)""",
          0,
        )
      }
      if (version < 13L) {
        driver.execute(
          null,
          """CREATE TABLE IF NOT EXISTS appearanceItem (
                        id INTEGER NOT NULL PRIMARY KEY, typeId INTEGER NOT NULL, typeNameFr TEXT NOT NULL,
                        iconId INTEGER NOT NULL, level INTEGER NOT NULL, nameFr TEXT NOT NULL, nameEn TEXT NOT NULL,
                        slugFr TEXT NOT NULL, descriptionFr TEXT NOT NULL)""",
          0,
        )
        driver.execute(null, "CREATE INDEX IF NOT EXISTS appearanceItem_type ON appearanceItem(typeId)", 0)
      }
      if (version != 13L) {
        writeSchemaVersion(driver, 13L)
      }
      return DofusDatabase(driver)
    }

    // When the cursor has no row the value is null, which becomes 0, the value open treats as an
    // empty file.
    private fun readSchemaVersion(driver: SqlDriver): Long =
      driver.executeQuery(null, "PRAGMA user_version", { cursor ->
        QueryResult.Value(if (cursor.next().value) cursor.getLong(0) else null)
      }, 0).value ?: 0L

    private fun writeSchemaVersion(driver: SqlDriver, version: Long) {
      driver.execute(null, "PRAGMA user_version = $version", 0)
    }
  }
}
