/*
 * Reads and rewrites the itemType table through a SqlDriver. selectAll returns a Query that maps
 * four columns, by default into ItemType. insert and deleteAll run their statement and then notify
 * itemType listeners, so live selectAll queries refresh.
 */
package fr.selsalin.dostuff.data.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

public class ItemTypeQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * There is no ORDER BY, so row order is not fixed. Columns 2 and 3 are read as strings, and all
   * four columns are asserted non-null.
   */
  public fun <T : Any> selectAll(mapper: (
    id: Long,
    superTypeId: Long,
    rawZone: String,
    nameFr: String,
  ) -> T): Query<T> = Query(-419_112_196, arrayOf("itemType"), driver, "ItemType.sq", "selectAll", "SELECT itemType.id, itemType.superTypeId, itemType.rawZone, itemType.nameFr FROM itemType") {
      cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!
    )
  }

  public fun selectAll(): Query<ItemType> = selectAll { id, superTypeId, rawZone, nameFr ->
    ItemType(
      id,
      superTypeId,
      rawZone,
      nameFr
    )
  }

  public fun insert(
    id: Long?,
    superTypeId: Long,
    rawZone: String,
    nameFr: String,
  ): QueryResult<Long> {
    // This statement names its columns. Because id is nullable, a null id is bound as SQL NULL.
    val result = driver.execute(-1_176_396_254, """INSERT OR REPLACE INTO itemType(id, superTypeId, rawZone, nameFr) VALUES (?, ?, ?, ?)""", 4) {
          var parameterIndex = 0
          bindLong(parameterIndex++, id)
          bindLong(parameterIndex++, superTypeId)
          bindString(parameterIndex++, rawZone)
          bindString(parameterIndex++, nameFr)
        }
    notifyQueries(-1_176_396_254) { emit ->
      emit("itemType")
    }
    return result
  }

  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(938_153_965, """DELETE FROM itemType""", 0)
    notifyQueries(938_153_965) { emit ->
      emit("itemType")
    }
    return result
  }
}
