/*
 * Reads, writes and clears sell offers in the itemOffer table, always scoped to one server and one
 * item. selectForItem returns a live query made by the inner SelectForItemQuery class. That query
 * binds the two keys each time it runs and listens on the "itemOffer" table. insert and
 * deleteForItem notify that table afterwards, so any observed offer list re-runs after either
 * write.
 */
package fr.selsalin.dostuff.data.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class ItemOfferQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * A NULL in any column makes its non-null assertion throw while the row is being mapped.
   */
  public fun <T : Any> selectForItem(
    serverId: Long,
    itemId: Long,
    mapper: (
      serverId: Long,
      itemId: Long,
      listingId: Long,
      unitPrice: Long,
      stats: String,
      updatedAt: Long,
    ) -> T,
  ): Query<T> = SelectForItemQuery(serverId, itemId) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!
    )
  }

  /**
   * The lambda parameters carry a trailing underscore so they do not shadow the serverId and
   * itemId arguments.
   */
  public fun selectForItem(serverId: Long, itemId: Long): Query<ItemOffer> =
      selectForItem(serverId, itemId) { serverId_, itemId_, listingId, unitPrice, stats, updatedAt ->
    ItemOffer(
      serverId_,
      itemId_,
      listingId,
      unitPrice,
      stats,
      updatedAt
    )
  }

  public fun insert(
    serverId: Long,
    itemId: Long,
    listingId: Long,
    unitPrice: Long,
    stats: String,
    updatedAt: Long,
  ): QueryResult<Long> {
    // Because this is INSERT OR REPLACE, a row that clashes with a uniqueness constraint on
    // itemOffer replaces the stored row instead of raising an error.
    val result = driver.execute(474281442, """
        |INSERT OR REPLACE INTO itemOffer(serverId, itemId, listingId, unitPrice, stats, updatedAt)
        |VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
          var parameterIndex = 0
          bindLong(parameterIndex++, serverId)
          bindLong(parameterIndex++, itemId)
          bindLong(parameterIndex++, listingId)
          bindLong(parameterIndex++, unitPrice)
          bindString(parameterIndex++, stats)
          bindLong(parameterIndex++, updatedAt)
        }
    notifyQueries(474281442) { emit ->
      emit("itemOffer")
    }
    return result
  }

  public fun deleteForItem(serverId: Long, itemId: Long): QueryResult<Long> {
    // Deletes only the rows matching both keys. The statement runs even if no row matches.
    val result = driver.execute(-788072440, """DELETE FROM itemOffer WHERE serverId = ? AND itemId = ?""", 2) {
          var parameterIndex = 0
          bindLong(parameterIndex++, serverId)
          bindLong(parameterIndex++, itemId)
        }
    notifyQueries(-788072440) { emit ->
      emit("itemOffer")
    }
    return result
  }

  /**
   * Holds the two keys so that every execute binds the same values. The listener methods attach to
   * the driver's "itemOffer" table.
   */
  private inner class SelectForItemQuery<out T : Any>(
    private val serverId: Long,
    private val itemId: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("itemOffer", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("itemOffer", listener = listener)
    }

    /**
     * Offers come back cheapest first, and ties are broken by the lower listingId.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(140155799, """
    |SELECT itemOffer.serverId, itemOffer.itemId, itemOffer.listingId, itemOffer.unitPrice, itemOffer.stats, itemOffer.updatedAt FROM itemOffer WHERE serverId = ? AND itemId = ? ORDER BY unitPrice ASC, listingId ASC
    """.trimMargin(), mapper, 2) {
      var parameterIndex = 0
      bindLong(parameterIndex++, serverId)
      bindLong(parameterIndex++, itemId)
    }

    override fun toString(): String = "ItemOffer.sq:selectForItem"
  }
}
