/*
 * Reads and writes a single-row sync record kept at id 1 in the syncState table. upsert notifies
 * syncState listeners, so observers of the select query are told to re-read.
 */
package fr.selsalin.dostuff.data.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

public class SyncStateQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Only the row with id 1 is read, so the result has at most one row and is empty until such a
   * row exists.
   */
  public fun <T : Any> select(mapper: (
    id: Long,
    schemaVersion: Long,
    completedAt: Long,
    itemCount: Long,
  ) -> T): Query<T> = Query(258_339_730, arrayOf("syncState"), driver, "SyncState.sq", "select",
      """SELECT syncState.id, syncState.schemaVersion, syncState.completedAt, syncState.itemCount FROM syncState WHERE id = 1""") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!
    )
  }

  public fun select(): Query<SyncState> = select(::SyncState)

  public fun upsert(
    schemaVersion: Long,
    completedAt: Long,
    itemCount: Long,
  ): QueryResult<Long> {
    // The id is fixed at 1, so each call replaces the previous record instead of adding a row.
    val result = driver.execute(325_965_765, """INSERT OR REPLACE INTO syncState(id, schemaVersion, completedAt, itemCount) VALUES (1, ?, ?, ?)""", 3) {
          var parameterIndex = 0
          bindLong(parameterIndex++, schemaVersion)
          bindLong(parameterIndex++, completedAt)
          bindLong(parameterIndex++, itemCount)
        }
    notifyQueries(325_965_765) { emit ->
      emit("syncState")
    }
    return result
  }
}
