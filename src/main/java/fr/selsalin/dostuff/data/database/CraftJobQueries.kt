/*
 * Reads, replaces and clears the craftJob table through a SqlDriver, in the same way as
 * CharacteristicQueries. selectAll returns a Query ordered by id. insert and deleteAll each notify
 * "craftJob" listeners after executing, so active Query objects reload.
 */
package fr.selsalin.dostuff.data.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

public class CraftJobQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  public fun <T : Any> selectAll(mapper: (
    id: Long,
    nameFr: String,
    iconId: Long,
  ) -> T): Query<T> = Query(-511445908, arrayOf("craftJob"), driver, "CraftJob.sq", "selectAll",
      "SELECT craftJob.id, craftJob.nameFr, craftJob.iconId FROM craftJob ORDER BY id") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!
    )
  }

  public fun selectAll(): Query<CraftJob> = selectAll(::CraftJob)

  public fun insert(
    id: Long?,
    nameFr: String,
    iconId: Long,
  ): QueryResult<Long> {
    // OR REPLACE overwrites a row that clashes on a unique key instead of failing the insert.
    val result = driver.execute(757496498, """INSERT OR REPLACE INTO craftJob(id, nameFr, iconId) VALUES (?, ?, ?)""", 3) {
          bindLong(0, id)
          bindString(1, nameFr)
          bindLong(2, iconId)
        }
    notifyQueries(757496498) { emit ->
      emit("craftJob")
    }
    return result
  }

  public fun deleteAll(): QueryResult<Long> {
    // Removes every row, since there is no WHERE clause; the returned result comes from the
    // driver.
    val result = driver.execute(845820253, """DELETE FROM craftJob""", 0)
    notifyQueries(845820253) { emit ->
      emit("craftJob")
    }
    return result
  }
}
