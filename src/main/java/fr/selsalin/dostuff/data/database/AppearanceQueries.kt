/*
 * Reads and writes the appearanceItem table through SQLDelight's SqlDriver. Each read returns a
 * Query whose rows pass through a caller-supplied mapper, with a second overload that maps
 * straight to the row classes. Each write runs one statement on the driver and then calls
 * notifyQueries for appearanceItem, which makes every Query listening on that table re-run.
 * selectAll and countByType listen through the Query factory's table list, while selectNamesByIds
 * builds its own Query subclass because its SQL text depends on how many ids it gets.
 */
package fr.selsalin.dostuff.data.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import fr.selsalin.dostuff.data.database.appearance.CountByType
import fr.selsalin.dostuff.data.database.appearance.SelectNamesByIds

public class AppearanceQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position, so cursor index n must match the nth column of the SELECT. Every
   * column is read with `!!`, so a NULL in any of them throws instead of reaching the mapper.
   */
  public fun <T : Any> selectAll(mapper: (
    id: Long,
    typeId: Long,
    typeNameFr: String,
    iconId: Long,
    level: Long,
    nameFr: String,
    nameEn: String,
    slugFr: String,
    descriptionFr: String,
  ) -> T): Query<T> = Query(-734_071_219, arrayOf("appearanceItem"), driver, "Appearance.sq", "selectAll",
      "SELECT appearanceItem.id, appearanceItem.typeId, appearanceItem.typeNameFr, appearanceItem.iconId, appearanceItem.level, appearanceItem.nameFr, appearanceItem.nameEn, appearanceItem.slugFr, appearanceItem.descriptionFr FROM appearanceItem ORDER BY level, nameFr") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!
    )
  }

  public fun selectAll(): Query<AppearanceItem> = selectAll(::AppearanceItem)

  /**
   * One row per type id, ordered by type name.
   */
  public fun <T : Any> countByType(mapper: (
    typeId: Long,
    typeNameFr: String,
    itemCount: Long,
  ) -> T): Query<T> = Query(1_903_551_620, arrayOf("appearanceItem"), driver, "Appearance.sq", "countByType",
      "SELECT appearanceItem.typeId, appearanceItem.typeNameFr, COUNT(*) AS itemCount FROM appearanceItem GROUP BY typeId ORDER BY typeNameFr") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!
    )
  }

  public fun countByType(): Query<CountByType> = countByType(::CountByType)

  /**
   * Duplicate ids in the collection still return each matching row once, and ids with no row are
   * absent from the result. The SQL has no ORDER BY, so rows come back in no stated order.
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
   * Clears the table and, through notifyQueries, refreshes every live query on it; the result
   * holds the driver's count of affected rows.
   */
  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(-1_652_904_337, """DELETE FROM appearanceItem""", 0)
    notifyQueries(-1_652_904_337) { emit ->
      emit("appearanceItem")
    }
    return result
  }

  public fun insert(
    id: Long?,
    typeId: Long,
    typeNameFr: String,
    iconId: Long,
    level: Long,
    nameFr: String,
    nameEn: String,
    slugFr: String,
    descriptionFr: String,
  ): QueryResult<Long> {
    // A conflicting id is replaced, so a re-sync overwrites the stored row.
    val result = driver.execute(275_118_046, """
        |INSERT OR REPLACE INTO appearanceItem(id, typeId, typeNameFr, iconId, level, nameFr, nameEn, slugFr, descriptionFr)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 9) {
          // Values bind in the statement's column order, starting at index 0, so a new column must
          // be added at the same place in both lists.
          var parameterIndex = 0
          bindLong(parameterIndex++, id)
          bindLong(parameterIndex++, typeId)
          bindString(parameterIndex++, typeNameFr)
          bindLong(parameterIndex++, iconId)
          bindLong(parameterIndex++, level)
          bindString(parameterIndex++, nameFr)
          bindString(parameterIndex++, nameEn)
          bindString(parameterIndex++, slugFr)
          bindString(parameterIndex++, descriptionFr)
        }
    notifyQueries(275_118_046) { emit ->
      emit("appearanceItem")
    }
    return result
  }

  private inner class SelectNamesByIdsQuery<out T : Any>(
    private val id: Collection<Long>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("appearanceItem", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("appearanceItem", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // For ids [3, 7] this gives "(?, ?)", and the loop below binds 3 at index 0 and 7 at index
      // 1.
      val idIndexes = createArguments(count = id.size)
      return driver.executeQuery(null, """SELECT appearanceItem.id, appearanceItem.nameFr FROM appearanceItem WHERE id IN $idIndexes""", mapper, id.size) {
            id.forEachIndexed { index, id_ ->
              bindLong(index, id_)
            }
          }
    }

    override fun toString(): String = "Appearance.sq:selectNamesByIds"
  }
}
