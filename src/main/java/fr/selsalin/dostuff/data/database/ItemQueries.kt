/*
 * Reads and writes the item table. Reads return Query objects that map each row by column
 * position, either through a caller's mapper or straight to Item, CountByType and
 * SelectNamesByIds. Writes run one statement on the driver, then call notifyQueries for item so
 * that every query listening on that table re-runs. selectAll, count and countByType listen
 * through the Query factory's table list. selectNamesByIds uses its own Query subclass because its
 * IN list grows with the number of ids given.
 */
package fr.selsalin.dostuff.data.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import fr.selsalin.dostuff.data.database.item.CountByType
import fr.selsalin.dostuff.data.database.item.SelectNamesByIds

public class ItemQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The weapon columns (apCost through castTestLos) and setId are read without `!!`, since they
   * hold NULL for items that have no such value.
   */
  public fun <T : Any> selectAll(mapper: (
    id: Long,
    typeId: Long,
    superTypeId: Long,
    slot: String,
    iconId: Long,
    level: Long,
    weight: Long,
    setId: Long?,
    criteria: String,
    twoHanded: Long,
    apCost: Long?,
    minRange: Long?,
    maxRange: Long?,
    criticalHitProbability: Long?,
    criticalHitBonus: Long?,
    maxCastPerTurn: Long?,
    castInLine: Long?,
    castInDiagonal: Long?,
    castTestLos: Long?,
    typeNameFr: String,
    nameFr: String,
    nameEn: String,
    slugFr: String,
    descriptionFr: String,
  ) -> T): Query<T> = Query(1_832_279_389, arrayOf("item"), driver, "Item.sq", "selectAll", """
  |SELECT item.id, item.typeId, item.superTypeId, item.slot, item.iconId, item.level, item.weight, item.setId, item.criteria, item.twoHanded, item.apCost, item.minRange, item.maxRange, item.criticalHitProbability, item.criticalHitBonus, item.maxCastPerTurn, item.castInLine, item.castInDiagonal, item.castTestLos, item.typeNameFr, item.nameFr, item.nameEn, item.slugFr, item.descriptionFr
  |FROM item
  |ORDER BY level, nameFr
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7),
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getLong(11),
      cursor.getLong(12),
      cursor.getLong(13),
      cursor.getLong(14),
      cursor.getLong(15),
      cursor.getLong(16),
      cursor.getLong(17),
      cursor.getLong(18),
      cursor.getString(19)!!,
      cursor.getString(20)!!,
      cursor.getString(21)!!,
      cursor.getString(22)!!,
      cursor.getString(23)!!
    )
  }

  /**
   * Passes Item's constructor as the mapper, so Item's parameters must follow the 24 columns in
   * this order. Rows arrive sorted by level, then nameFr, so two items of level 10 appear in
   * nameFr order.
   */
  public fun selectAll(): Query<Item> = selectAll(::Item)

  /**
   * COUNT(*) always yields exactly one row, 0 for an empty table, so the `!!` read is never given
   * a NULL.
   */
  public fun count(): Query<Long> = Query(-1_464_839_514, arrayOf("item"), driver, "Item.sq", "count",
      "SELECT COUNT(*) FROM item") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * One row per (slot, type name), so a slot served by several item types gives several rows.
   */
  public fun <T : Any> countByType(mapper: (
    slot: String,
    typeNameFr: String,
    itemCount: Long,
  ) -> T): Query<T> = Query(-1_025_690_457, arrayOf("item"), driver, "Item.sq", "countByType",
      "SELECT item.slot, item.typeNameFr, COUNT(*) AS itemCount FROM item GROUP BY slot, typeNameFr ORDER BY slot, typeNameFr") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!
    )
  }

  /**
   * Example: two items with slot X and type A plus one with slot X and type B give (X, A, 2) and
   * (X, B, 1), ordered by slot, then type name.
   */
  public fun countByType(): Query<CountByType> = countByType(::CountByType)

  /**
   * Ids without a row are left out, duplicates return their row once, and the SQL has no ORDER BY,
   * so the result does not follow the ids' order.
   */
  public fun <T : Any> selectNamesByIds(id: Collection<Long>, mapper: (id: Long, nameFr: String) -> T): Query<T> =
      SelectNamesByIdsQuery(id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun selectNamesByIds(id: Collection<Long>): Query<SelectNamesByIds> =
      selectNamesByIds(id, ::SelectNamesByIds)

  /**
   * Empties the table in one statement and then notifies item listeners, so live queries re-run
   * with no rows; the result holds the deleted row count.
   */
  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(-1_328_960_153, """DELETE FROM item""", 0)
    notifyQueries(-1_328_960_153) { emit ->
      emit("item")
    }
    return result
  }

  public fun insert(
    id: Long?,
    typeId: Long,
    superTypeId: Long,
    slot: String,
    iconId: Long,
    level: Long,
    weight: Long,
    setId: Long?,
    criteria: String,
    twoHanded: Long,
    apCost: Long?,
    minRange: Long?,
    maxRange: Long?,
    criticalHitProbability: Long?,
    criticalHitBonus: Long?,
    maxCastPerTurn: Long?,
    castInLine: Long?,
    castInDiagonal: Long?,
    castTestLos: Long?,
    typeNameFr: String,
    nameFr: String,
    nameEn: String,
    slugFr: String,
    descriptionFr: String,
  ): QueryResult<Long> {
    // A row that conflicts with an existing id replaces it. The 24 must match the placeholder
    // count.
    val result = driver.execute(1_079_203_710, """
        |INSERT OR REPLACE INTO item(id, typeId, superTypeId, slot, iconId, level, weight, setId, criteria, twoHanded, apCost, minRange, maxRange, criticalHitProbability, criticalHitBonus, maxCastPerTurn, castInLine, castInDiagonal, castTestLos, typeNameFr, nameFr, nameEn, slugFr, descriptionFr)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 24) {
          // Binding is positional from index 0: bindLong for the Long values and bindString for
          // the String ones. Null values such as a missing setId or apCost bind as SQL NULL.
          var parameterIndex = 0
          bindLong(parameterIndex++, id)
          bindLong(parameterIndex++, typeId)
          bindLong(parameterIndex++, superTypeId)
          bindString(parameterIndex++, slot)
          bindLong(parameterIndex++, iconId)
          bindLong(parameterIndex++, level)
          bindLong(parameterIndex++, weight)
          bindLong(parameterIndex++, setId)
          bindString(parameterIndex++, criteria)
          bindLong(parameterIndex++, twoHanded)
          bindLong(parameterIndex++, apCost)
          bindLong(parameterIndex++, minRange)
          bindLong(parameterIndex++, maxRange)
          bindLong(parameterIndex++, criticalHitProbability)
          bindLong(parameterIndex++, criticalHitBonus)
          bindLong(parameterIndex++, maxCastPerTurn)
          bindLong(parameterIndex++, castInLine)
          bindLong(parameterIndex++, castInDiagonal)
          bindLong(parameterIndex++, castTestLos)
          bindString(parameterIndex++, typeNameFr)
          bindString(parameterIndex++, nameFr)
          bindString(parameterIndex++, nameEn)
          bindString(parameterIndex++, slugFr)
          bindString(parameterIndex++, descriptionFr)
        }
    // The refresh runs only after the row is written; inside a transaction, SQLDelight holds it
    // until commit.
    notifyQueries(1_079_203_710) { emit ->
      emit("item")
    }
    return result
  }

  private inner class SelectNamesByIdsQuery<out T : Any>(
    private val id: Collection<Long>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registering on the driver for item lets the notifyQueries calls of deleteAll and insert
     * re-run this query.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("item", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("item", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // One placeholder per id; the text changes with the count, hence no cached identifier.
      val idIndexes = createArguments(count = id.size)
      return driver.executeQuery(null, """SELECT item.id, item.nameFr FROM item WHERE id IN $idIndexes""", mapper, id.size) {
            // Indexes run from 0 to n-1 in the collection's iteration order, matching the n
            // placeholders. For ids [4, 9, 9] the list is "(?, ?, ?)", and item 9 still comes back
            // once.
            id.forEachIndexed { index, id_ ->
              bindLong(index, id_)
            }
          }
    }

    override fun toString(): String = "Item.sq:selectNamesByIds"
  }
}
