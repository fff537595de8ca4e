/*
 * Binds one SQL driver to the database's query objects and holds the SQL that builds the version 1
 * schema. DofusDatabaseImpl hands the same driver to its transaction base class and to each query
 * object it creates, so every query runs through that driver and can take part in the transactions
 * the base class opens. Schema keeps no state: create has to run once on an empty database before
 * any query runs, laying down all tables first and then their secondary indexes. migrate runs no
 * statements, so create is the only path here that changes the schema.
 */
package fr.selsalin.dostuff.data.database.dostuff

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import fr.selsalin.dostuff.data.database.AppearanceQueries
import fr.selsalin.dostuff.data.database.CharacteristicQueries
import fr.selsalin.dostuff.data.database.CraftJobQueries
import fr.selsalin.dostuff.data.database.CraftResourceQueries
import fr.selsalin.dostuff.data.database.DofusDatabase
import fr.selsalin.dostuff.data.database.EffectTemplateQueries
import fr.selsalin.dostuff.data.database.ItemEffectQueries
import fr.selsalin.dostuff.data.database.ItemOfferQueries
import fr.selsalin.dostuff.data.database.ItemPriceQueries
import fr.selsalin.dostuff.data.database.ItemQueries
import fr.selsalin.dostuff.data.database.ItemSetQueries
import fr.selsalin.dostuff.data.database.ItemSpellModifierQueries
import fr.selsalin.dostuff.data.database.ItemTypeQueries
import fr.selsalin.dostuff.data.database.LocalItemPriceQueries
import fr.selsalin.dostuff.data.database.PriceCatalogueStateQueries
import fr.selsalin.dostuff.data.database.RecipeIngredientQueries
import fr.selsalin.dostuff.data.database.RecipeQueries
import fr.selsalin.dostuff.data.database.ResourceQueries
import fr.selsalin.dostuff.data.database.SpellEffectQueries
import fr.selsalin.dostuff.data.database.SpellLevelQueries
import fr.selsalin.dostuff.data.database.SpellQueries
import fr.selsalin.dostuff.data.database.SyncStateQueries

/**
 * The driver is not kept as a field of its own. It goes to the base class, which runs
 * transactions, and to each query object below. All query objects are built eagerly when an
 * instance is constructed, so a second instance over the same driver holds its own separate set of
 * query objects.
 */
internal class DofusDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), DofusDatabase {
  /**
   * Each query property is a val set once from the constructor's driver, so every access returns
   * the same object. Adding a table's queries means adding a property here and the matching member
   * to DofusDatabase, because these are overrides.
   */
  public override val appearanceQueries: AppearanceQueries = AppearanceQueries(driver)

  public override val characteristicQueries: CharacteristicQueries = CharacteristicQueries(driver)

  public override val craftJobQueries: CraftJobQueries = CraftJobQueries(driver)

  public override val craftResourceQueries: CraftResourceQueries = CraftResourceQueries(driver)

  public override val effectTemplateQueries: EffectTemplateQueries = EffectTemplateQueries(driver)

  public override val itemQueries: ItemQueries = ItemQueries(driver)

  public override val itemEffectQueries: ItemEffectQueries = ItemEffectQueries(driver)

  public override val itemOfferQueries: ItemOfferQueries = ItemOfferQueries(driver)

  public override val itemPriceQueries: ItemPriceQueries = ItemPriceQueries(driver)

  public override val itemSetQueries: ItemSetQueries = ItemSetQueries(driver)

  public override val itemSpellModifierQueries: ItemSpellModifierQueries =
      ItemSpellModifierQueries(driver)

  public override val itemTypeQueries: ItemTypeQueries = ItemTypeQueries(driver)

  public override val localItemPriceQueries: LocalItemPriceQueries = LocalItemPriceQueries(driver)

  public override val priceCatalogueStateQueries: PriceCatalogueStateQueries =
      PriceCatalogueStateQueries(driver)

  public override val recipeQueries: RecipeQueries = RecipeQueries(driver)

  public override val recipeIngredientQueries: RecipeIngredientQueries =
      RecipeIngredientQueries(driver)

  public override val resourceQueries: ResourceQueries = ResourceQueries(driver)

  public override val spellQueries: SpellQueries = SpellQueries(driver)

  public override val spellEffectQueries: SpellEffectQueries = SpellEffectQueries(driver)

  public override val spellLevelQueries: SpellLevelQueries = SpellLevelQueries(driver)

  public override val syncStateQueries: SyncStateQueries = SyncStateQueries(driver)

  /**
   * A singleton with no fields, so one schema object serves every driver and database file it is
   * given.
   */
  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // Fixed at 1. migrate has no steps for any pair of versions, so the layout built by create is
    // the only one this code produces.
    public override val version: Long
      get() = 1

    // Runs each statement straight through the driver in a fixed order: every CREATE TABLE first,
    // then every CREATE INDEX, because an index can only be built on a table that already exists.
    // No statement uses IF NOT EXISTS, so calling create on a database that already has any of
    // these tables fails at that statement.
    public override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // trimMargin strips each line up to and including its leading '|', leaving plain multi-line
      // SQL. A null identifier asks the driver for a fresh statement that it does not cache. 0 is
      // the bind parameter count, since nothing is bound.
      driver.execute(null, """
          |CREATE TABLE appearanceItem (
          |    id             INTEGER NOT NULL PRIMARY KEY,
          |    typeId         INTEGER NOT NULL,
          |    typeNameFr     TEXT    NOT NULL,
          |    iconId         INTEGER NOT NULL,
          |    level          INTEGER NOT NULL,
          |    nameFr         TEXT    NOT NULL,
          |    nameEn         TEXT    NOT NULL,
          |    slugFr         TEXT    NOT NULL,
          |    descriptionFr  TEXT    NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE characteristic (
          |    id            INTEGER NOT NULL PRIMARY KEY,
          |    keyword       TEXT    NOT NULL,
          |    asset         TEXT    NOT NULL,
          |    categoryId    INTEGER NOT NULL,
          |    displayOrder  INTEGER NOT NULL,
          |    visible       INTEGER NOT NULL,
          |    nameFr        TEXT    NOT NULL,
          |    nameEn        TEXT    NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE craftJob (
          |    id      INTEGER NOT NULL PRIMARY KEY,
          |    nameFr  TEXT    NOT NULL,
          |    iconId  INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE craftResource (
          |    id      INTEGER NOT NULL PRIMARY KEY,
          |    nameFr  TEXT    NOT NULL,
          |    iconId  INTEGER NOT NULL,
          |    level   INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // No table declares FOREIGN KEY constraints, so SQLite does not check ids such as
      // characteristicId here against their own tables. Agreement between tables depends entirely
      // on the code that writes them.
      driver.execute(null, """
          |CREATE TABLE effectTemplate (
          |    id                      INTEGER NOT NULL PRIMARY KEY,
          |    characteristicId        INTEGER NOT NULL,
          |    characteristicOperator  TEXT    NOT NULL,
          |    inPercent               INTEGER NOT NULL,
          |    iconReference           INTEGER NOT NULL,
          |    descriptionFr           TEXT    NOT NULL,
          |    descriptionEn           TEXT    NOT NULL
          |)
          """.trimMargin(), 0)
      // Only setId and the nine columns from apCost to castTestLos are nullable. Every other
      // column is NOT NULL, so an insert has to supply all of them.
      driver.execute(null, """
          |CREATE TABLE item (
          |    id                     INTEGER NOT NULL PRIMARY KEY,
          |    typeId                 INTEGER NOT NULL,
          |    superTypeId            INTEGER NOT NULL,
          |    slot                   TEXT    NOT NULL,
          |    iconId                 INTEGER NOT NULL,
          |    level                  INTEGER NOT NULL,
          |    weight                 INTEGER NOT NULL,
          |    setId                  INTEGER,
          |    criteria               TEXT    NOT NULL,
          |    twoHanded              INTEGER NOT NULL,
          |    apCost                 INTEGER,
          |    minRange               INTEGER,
          |    maxRange               INTEGER,
          |    criticalHitProbability INTEGER,
          |    criticalHitBonus       INTEGER,
          |    maxCastPerTurn         INTEGER,
          |    castInLine             INTEGER,
          |    castInDiagonal         INTEGER,
          |    castTestLos            INTEGER,
          |    typeNameFr             TEXT    NOT NULL,
          |    nameFr                 TEXT    NOT NULL,
          |    nameEn                 TEXT    NOT NULL,
          |    slugFr                 TEXT    NOT NULL,
          |    descriptionFr          TEXT    NOT NULL
          |)
          """.trimMargin(), 0)
      // Keyed by item and position, so an item has at most one effect per position, and a second
      // row with the same pair violates the primary key. Lookups by itemId alone can still use
      // this key because itemId is its leading column.
      driver.execute(null, """
          |CREATE TABLE itemEffect (
          |    itemId            INTEGER NOT NULL,
          |    position          INTEGER NOT NULL,
          |    characteristicId  INTEGER NOT NULL,
          |    effectId          INTEGER NOT NULL,
          |    elementId         INTEGER NOT NULL,
          |    category          INTEGER NOT NULL,
          |    minValue          INTEGER NOT NULL,
          |    maxValue          INTEGER NOT NULL,
          |    PRIMARY KEY (itemId, position)
          |)
          """.trimMargin(), 0)
      // An item can have many offers on one server, one per listingId. The same listingId under a
      // different server or item is a separate row.
      driver.execute(null, """
          |CREATE TABLE itemOffer (
          |    serverId  INTEGER NOT NULL,
          |    itemId    INTEGER NOT NULL,
          |    listingId INTEGER NOT NULL,
          |    unitPrice INTEGER NOT NULL,
          |    stats     TEXT NOT NULL,
          |    updatedAt INTEGER NOT NULL,
          |    PRIMARY KEY (serverId, itemId, listingId)
          |)
          """.trimMargin(), 0)
      // Every price column may be NULL and only updatedAt is required, so a row can exist with no
      // price values at all. Keyed by server and item: item 42 on server 1 and item 42 on server 2
      // are two independent rows.
      driver.execute(null, """
          |CREATE TABLE itemPrice (
          |    serverId     INTEGER NOT NULL,
          |    itemId       INTEGER NOT NULL,
          |    name         TEXT,
          |    averagePrice INTEGER,
          |    averageAt    INTEGER,
          |    lot1         INTEGER,
          |    lot10        INTEGER,
          |    lot100       INTEGER,
          |    lot1000      INTEGER,
          |    listingAt    INTEGER,
          |    updatedAt    INTEGER NOT NULL,
          |    PRIMARY KEY (serverId, itemId)
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE itemSet (
          |    id      INTEGER NOT NULL PRIMARY KEY,
          |    level   INTEGER NOT NULL,
          |    nameFr  TEXT    NOT NULL,
          |    nameEn  TEXT    NOT NULL
          |)
          """.trimMargin(), 0)
      // Several bonus rows can exist for one set and piece count, told apart by position. For
      // example, set 7 at 3 pieces may hold positions 0, 1 and 2.
      driver.execute(null, """
          |CREATE TABLE itemSetBonus (
          |    setId             INTEGER NOT NULL,
          |    pieceCount        INTEGER NOT NULL,
          |    position          INTEGER NOT NULL,
          |    characteristicId  INTEGER NOT NULL,
          |    effectId          INTEGER NOT NULL,
          |    elementId         INTEGER NOT NULL,
          |    minValue          INTEGER NOT NULL,
          |    maxValue          INTEGER NOT NULL,
          |    PRIMARY KEY (setId, pieceCount, position)
          |)
          """.trimMargin(), 0)
      // A link table with no other columns. The composite key stops one item being listed twice in
      // the same set, while an item may still belong to several sets.
      driver.execute(null, """
          |CREATE TABLE itemSetMember (
          |    setId   INTEGER NOT NULL,
          |    itemId  INTEGER NOT NULL,
          |    PRIMARY KEY (setId, itemId)
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE itemSpellModifier (
          |    itemId INTEGER NOT NULL,
          |    position INTEGER NOT NULL,
          |    spellId INTEGER NOT NULL,
          |    effectId INTEGER NOT NULL,
          |    amount INTEGER NOT NULL,
          |    PRIMARY KEY (itemId, position)
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE itemType (
          |    id           INTEGER NOT NULL PRIMARY KEY,
          |    superTypeId  INTEGER NOT NULL,
          |    rawZone      TEXT    NOT NULL,
          |    nameFr       TEXT    NOT NULL
          |)
          """.trimMargin(), 0)
      // Same columns and key as itemPrice but a separate table, so writes to one never change rows
      // in the other.
      driver.execute(null, """
          |CREATE TABLE localItemPrice (
          |    serverId     INTEGER NOT NULL,
          |    itemId       INTEGER NOT NULL,
          |    name         TEXT,
          |    averagePrice INTEGER,
          |    averageAt    INTEGER,
          |    lot1         INTEGER,
          |    lot10        INTEGER,
          |    lot100       INTEGER,
          |    lot1000      INTEGER,
          |    listingAt    INTEGER,
          |    updatedAt    INTEGER NOT NULL,
          |    PRIMARY KEY (serverId, itemId)
          |)
          """.trimMargin(), 0)
      // serverId alone is the key, so there is at most one row per server. version here is TEXT,
      // unlike the numeric schema version above.
      driver.execute(null, """
          |CREATE TABLE priceCatalogueState (
          |    serverId  INTEGER NOT NULL PRIMARY KEY,
          |    version   TEXT NOT NULL,
          |    itemCount INTEGER NOT NULL,
          |    syncedAt  INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // resultId is the whole key, so each result item has at most one recipe row. Its ingredients
      // sit in recipeIngredient under the same resultId.
      driver.execute(null, """
          |CREATE TABLE recipe (
          |    resultId  INTEGER NOT NULL PRIMARY KEY,
          |    jobId     INTEGER NOT NULL,
          |    jobLevel  INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // ordinal orders and separates the ingredients of one recipe. Only (resultId, ordinal) has
      // to be unique, so the same ingredientId may appear at two ordinals.
      driver.execute(null, """
          |CREATE TABLE recipeIngredient (
          |    resultId      INTEGER NOT NULL,
          |    ordinal       INTEGER NOT NULL,
          |    ingredientId  INTEGER NOT NULL,
          |    quantity      INTEGER NOT NULL,
          |    PRIMARY KEY (resultId, ordinal)
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE resource (
          |    id             INTEGER NOT NULL PRIMARY KEY,
          |    typeId         INTEGER NOT NULL,
          |    typeNameFr     TEXT    NOT NULL,
          |    iconId         INTEGER NOT NULL,
          |    level          INTEGER NOT NULL,
          |    nameFr         TEXT    NOT NULL,
          |    nameEn         TEXT    NOT NULL,
          |    slugFr         TEXT    NOT NULL,
          |    descriptionFr  TEXT    NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE spell (
          |    id             INTEGER NOT NULL PRIMARY KEY,
          |    breedId        INTEGER NOT NULL,
          |    typeId         INTEGER NOT NULL,
          |    variantId      INTEGER NOT NULL,
          |    variantRank    INTEGER NOT NULL,
          |    displayOrder   INTEGER NOT NULL,
          |    iconId         INTEGER NOT NULL,
          |    nameFr         TEXT    NOT NULL,
          |    nameEn         TEXT    NOT NULL,
          |    descriptionFr  TEXT    NOT NULL
          |)
          """.trimMargin(), 0)
      // The key includes critical, so the normal and critical effect lists of one spell grade
      // exist side by side, each numbered by its own positions. maxValue is the only nullable
      // column in this table.
      driver.execute(null, """
          |CREATE TABLE spellEffect (
          |    spellId        INTEGER NOT NULL,
          |    grade          INTEGER NOT NULL,
          |    critical       INTEGER NOT NULL,
          |    position       INTEGER NOT NULL,
          |    effectId       INTEGER NOT NULL,
          |    elementId      INTEGER NOT NULL,
          |    minValue       INTEGER NOT NULL,
          |    maxValue       INTEGER,
          |    extra          INTEGER NOT NULL,
          |    duration       INTEGER NOT NULL,
          |    visible        INTEGER NOT NULL,
          |    zoneShape      INTEGER NOT NULL,
          |    zoneSize       INTEGER NOT NULL,
          |    zoneMinSize    INTEGER NOT NULL,
          |    decreaseStep   INTEGER NOT NULL,
          |    decreaseCount  INTEGER NOT NULL,
          |    PRIMARY KEY (spellId, grade, critical, position)
          |)
          """.trimMargin(), 0)
      // One row per spell and grade. Every column is NOT NULL, unlike apCost, minRange and the
      // other same-named columns on item, which may be NULL.
      driver.execute(null, """
          |CREATE TABLE spellLevel (
          |    spellId               INTEGER NOT NULL,
          |    grade                 INTEGER NOT NULL,
          |    minPlayerLevel        INTEGER NOT NULL,
          |    apCost                INTEGER NOT NULL,
          |    minRange              INTEGER NOT NULL,
          |    maxRange              INTEGER NOT NULL,
          |    rangeCanBeBoosted     INTEGER NOT NULL,
          |    criticalRate          INTEGER NOT NULL,
          |    maxCastPerTurn        INTEGER NOT NULL,
          |    maxCastPerTarget      INTEGER NOT NULL,
          |    castInLine            INTEGER NOT NULL,
          |    castInDiagonal        INTEGER NOT NULL,
          |    castTestLos           INTEGER NOT NULL,
          |    needFreeTrapCell      INTEGER NOT NULL,
          |    PRIMARY KEY (spellId, grade)
          |)
          """.trimMargin(), 0)
      // Keyed by id with no other uniqueness rule, so the table can hold one row or many,
      // depending on which ids the writer uses.
      driver.execute(null, """
          |CREATE TABLE syncState (
          |    id             INTEGER NOT NULL PRIMARY KEY,
          |    schemaVersion  INTEGER NOT NULL,
          |    completedAt    INTEGER NOT NULL,
          |    itemCount      INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // These indexes only speed up filtering and ordering on the named column. None is UNIQUE, so
      // duplicate values are allowed, such as two items with the same slugFr.
      driver.execute(null, "CREATE INDEX appearanceItem_type ON appearanceItem(typeId)", 0)
      driver.execute(null, "CREATE INDEX characteristic_display_order ON characteristic(displayOrder)", 0)
      driver.execute(null, "CREATE INDEX item_slot ON item(slot)", 0)
      driver.execute(null, "CREATE INDEX item_level ON item(level)", 0)
      driver.execute(null, "CREATE INDEX item_set ON item(setId)", 0)
      driver.execute(null, "CREATE INDEX item_slug ON item(slugFr)", 0)
      // Filtering itemEffect by characteristicId cannot use the primary key, whose leading column
      // is itemId, so this index covers that lookup. recipe_ingredient_ingredient below does the
      // same for ingredientId, which is not the leading column of recipeIngredient's key.
      driver.execute(null, "CREATE INDEX item_effect_characteristic ON itemEffect(characteristicId)", 0)
      driver.execute(null, "CREATE INDEX recipe_job ON recipe(jobId)", 0)
      driver.execute(null, "CREATE INDEX recipe_ingredient_ingredient ON recipeIngredient(ingredientId)", 0)
      driver.execute(null, "CREATE INDEX resource_type ON resource(typeId)", 0)
      driver.execute(null, "CREATE INDEX spell_breed ON spell(breedId)", 0)
      // Reached only after every statement has succeeded. A failing statement throws out of
      // create, and any tables made before it remain unless the caller wrapped the call in a
      // transaction.
      return QueryResult.Unit
    }

    // Returns without executing any SQL or invoking any AfterVersion callback, whatever oldVersion
    // and newVersion are.
    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = QueryResult.Unit
  }
}
