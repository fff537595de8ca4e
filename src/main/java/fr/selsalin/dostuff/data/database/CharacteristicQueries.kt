/*
 * Reads, replaces and clears rows of the characteristic table through a SqlDriver. Reads return a
 * Query that watches the "characteristic" table. Each write first runs its statement on the
 * driver, then calls notifyQueries with that table name so those Query objects re-run.
 * TransacterImpl lets callers group several writes in one transaction.
 */
package fr.selsalin.dostuff.data.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

public class CharacteristicQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Maps each cursor row by column position, and the !! calls assume no column comes back null.
   * Rows sort by displayOrder, with ties broken by id.
   */
  public fun <T : Any> selectAll(mapper: (
    id: Long,
    keyword: String,
    asset: String,
    categoryId: Long,
    displayOrder: Long,
    visible: Long,
    nameFr: String,
    nameEn: String,
  ) -> T): Query<T> = Query(929649550, arrayOf("characteristic"), driver, "Characteristic.sq",
      "selectAll",
      "SELECT characteristic.id, characteristic.keyword, characteristic.asset, characteristic.categoryId, characteristic.displayOrder, characteristic.visible, characteristic.nameFr, characteristic.nameEn FROM characteristic ORDER BY displayOrder, id"
      ) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!
    )
  }

  public fun selectAll(): Query<Characteristic> = selectAll(::Characteristic)

  public fun insert(
    id: Long?,
    keyword: String,
    asset: String,
    categoryId: Long,
    displayOrder: Long,
    visible: Long,
    nameFr: String,
    nameEn: String,
  ): QueryResult<Long> {
    // With OR REPLACE, a row that clashes on a unique key is replaced rather than rejected.
    val result = driver.execute(-2134360368, """
        |INSERT OR REPLACE INTO characteristic(id, keyword, asset, categoryId, displayOrder, visible, nameFr, nameEn)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          bindLong(0, id)
          bindString(1, keyword)
          bindString(2, asset)
          bindLong(3, categoryId)
          bindLong(4, displayOrder)
          bindLong(5, visible)
          bindString(6, nameFr)
          bindString(7, nameEn)
        }
    // Listeners are notified only after the statement has executed, so they re-read data that
    // already includes the change.
    notifyQueries(-2134360368) { emit ->
      emit("characteristic")
    }
    return result
  }

  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(-2008051585, """DELETE FROM characteristic""", 0)
    notifyQueries(-2008051585) { emit ->
      emit("characteristic")
    }
    return result
  }
}
