/*
 * Reads, upserts and clears rows of the craftResource table through the driver passed to the
 * constructor. Each write runs its statement and then notifies listeners registered on the
 * craftResource table, so a live SelectByIdsQuery can re-run. The select builds its IN list from
 * the id collection each time it executes, and maps each cursor row by column position into a
 * caller-supplied type or CraftResource.
 */
package fr.selsalin.dostuff.data.database

import androidx.compose.runtime.internal.StabilityInferred

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

@StabilityInferred(parameters = 0)
class CraftResourceQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Column indexes 0 to 3 follow the column order of the SELECT in SelectByIdsQuery, and each !!
   * throws if the cursor yields null for that column.
   */
  public fun <T : Any> selectByIds(id: Collection<Long>, mapper: (
    id: Long,
    nameFr: String,
    iconId: Long,
    level: Long,
  ) -> T): Query<T> = SelectByIdsQuery(id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!
    )
  }

  public fun selectByIds(id: Collection<Long>): Query<CraftResource> = selectByIds(id, ::CraftResource)

  public fun insert(
    id: Long?,
    nameFr: String,
    iconId: Long,
    level: Long,
  ): QueryResult<Long> {
    // INSERT OR REPLACE overwrites any row that clashes on a unique key instead of failing, so
    // inserting the same id twice keeps the second values.
    val result = driver.execute(173621735, """INSERT OR REPLACE INTO craftResource(id, nameFr, iconId, level) VALUES (?, ?, ?, ?)""", 4) {
          bindLong(0, id)
          bindString(1, nameFr)
          bindLong(2, iconId)
          bindLong(3, level)
        }
    // Listeners are notified only after the statement has run, so a re-run query sees the new row.
    notifyQueries(173621735) { emit ->
      emit("craftResource")
    }
    return result
  }

  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(1250304520, """DELETE FROM craftResource""", 0)
    notifyQueries(1250304520) { emit ->
      emit("craftResource")
    }
    return result
  }

  private inner class SelectByIdsQuery<out T : Any>(
    private val id: Collection<Long>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("craftResource", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("craftResource", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val idIndexes = createArguments(count = id.size)
      // createArguments emits one placeholder per id, so three ids give three placeholders bound
      // in the collection's iteration order; rows come back sorted by level, then by French name.
      return driver.executeQuery(null, """SELECT craftResource.id, craftResource.nameFr, craftResource.iconId, craftResource.level FROM craftResource WHERE id IN $idIndexes ORDER BY level, nameFr""", mapper, id.size) {
            id.forEachIndexed { index, id_ ->
              bindLong(index, id_)
            }
          }
    }

    override fun toString(): String = "CraftResource.sq:selectByIds"
  }
}
