/*
 * Reads and writes the resource table through the SQLDelight driver. Three read queries return
 * Query objects that map each cursor row through a mapper given by the caller. deleteAll and
 * insert run a statement and then notify listeners of the resource table. Every query, the id-list
 * one included, listens on that same table name, so any insert or delete makes live observers
 * re-run.
 */
package fr.selsalin.dostuff.data.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import fr.selsalin.dostuff.data.database.resource.CountByType
import fr.selsalin.dostuff.data.database.resource.SelectNamesByIds

public class ResourceQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor columns are read by position, 0 to 8, in the order of the SELECT list. Each !! makes a
   * NULL in any column throw instead of reaching the mapper. Rows come sorted by level, then by
   * French name.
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
  ) -> T): Query<T> = Query(-1_198_440_023, arrayOf("resource"), driver, "Resource.sq", "selectAll",
      "SELECT resource.id, resource.typeId, resource.typeNameFr, resource.iconId, resource.level, resource.nameFr, resource.nameEn, resource.slugFr, resource.descriptionFr FROM resource ORDER BY level, nameFr") { cursor ->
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

  public fun selectAll(): Query<Resource> = selectAll(::Resource)

  /**
   * One row per type id, ordered by type name.
   */
  public fun <T : Any> countByType(mapper: (
    typeId: Long,
    typeNameFr: String,
    itemCount: Long,
  ) -> T): Query<T> = Query(611_380_274, arrayOf("resource"), driver, "Resource.sq", "countByType",
      "SELECT resource.typeId, resource.typeNameFr, COUNT(*) AS itemCount FROM resource GROUP BY typeId ORDER BY typeNameFr") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!
    )
  }

  /**
   * Each row becomes a CountByType. A type appears only when it has at least one resource, so
   * itemCount is never zero.
   */
  public fun countByType(): Query<CountByType> = countByType(::CountByType)

  /**
   * The id list goes into a dedicated query object because the number of placeholders depends on
   * the list's size.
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

  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(-287_544_902, """DELETE FROM resource""", 0)
    // Notifying the resource table makes every open resource query re-run and see the emptied
    // table.
    notifyQueries(-287_544_902) { emit ->
      emit("resource")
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
    val result = driver.execute(1_411_953_667, """
        |INSERT OR REPLACE INTO resource(id, typeId, typeNameFr, iconId, level, nameFr, nameEn, slugFr, descriptionFr)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 9) {
          // Placeholders are bound from index 0 in the order of the column list. Adding or moving
          // a column means changing both the SQL and this sequence, and the count of 9 passed
          // above.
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
    notifyQueries(1_411_953_667) { emit ->
      emit("resource")
    }
    return result
  }

  private inner class SelectNamesByIdsQuery<out T : Any>(
    private val id: Collection<Long>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("resource", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("resource", listener = listener)
    }

    /**
     * The SQL text is built on every execution from the size of id, so three ids give IN (?, ?,
     * ?), bound at indexes 0 to 2. No statement identifier is passed, since the text changes with
     * that size.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val idIndexes = createArguments(count = id.size)
      // There is no ORDER BY, so callers must not expect rows in the order of the ids. An id
      // listed twice still returns its row once.
      return driver.executeQuery(null, """SELECT resource.id, resource.nameFr FROM resource WHERE id IN $idIndexes""", mapper, id.size) {
            id.forEachIndexed { index, id_ ->
              bindLong(index, id_)
            }
          }
    }

    override fun toString(): String = "Resource.sq:selectNamesByIds"
  }
}
