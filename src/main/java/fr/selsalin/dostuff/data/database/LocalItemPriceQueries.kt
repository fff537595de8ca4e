/*
 * Holds prices keyed by (serverId, itemId) in the localItemPrice table, with the same columns and
 * statements as ItemPriceQueries but touching only this table and notifying only its listeners.
 * insert writes a whole row. The average pair and the listing pair are each written by an
 * insert-if-absent plus an update that only moves forward in time, so a row's two halves are
 * filled independently. The three reads are Query subclasses that bind their key at execute time
 * and re-run whenever a write here calls notifyQueries for localItemPrice; a write to itemPrice
 * does not reach them.
 */
package fr.selsalin.dostuff.data.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class LocalItemPriceQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Only the key and updatedAt are read with `!!`; every price column may be NULL.
   */
  public fun <T : Any> selectOne(
    serverId: Long,
    itemId: Long,
    mapper: (
      serverId: Long,
      itemId: Long,
      name: String?,
      averagePrice: Long?,
      averageAt: Long?,
      lot1: Long?,
      lot10: Long?,
      lot100: Long?,
      lot1000: Long?,
      listingAt: Long?,
      updatedAt: Long,
    ) -> T,
  ): Query<T> = SelectOneQuery(serverId, itemId) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2),
      cursor.getLong(3),
      cursor.getLong(4),
      cursor.getLong(5),
      cursor.getLong(6),
      cursor.getLong(7),
      cursor.getLong(8),
      cursor.getLong(9),
      cursor.getLong(10)!!
    )
  }

  /**
   * Maps straight to LocalItemPrice, so that class's constructor must list the 11 columns in the
   * SELECT's order.
   */
  public fun selectOne(serverId: Long, itemId: Long): Query<LocalItemPrice> =
      selectOne(serverId, itemId, ::LocalItemPrice)

  /**
   * Like selectOne but bound only to serverId; a server with no prices gives zero rows rather than
   * an error.
   */
  public fun <T : Any> selectForServer(
    serverId: Long,
    mapper: (
      serverId: Long,
      itemId: Long,
      name: String?,
      averagePrice: Long?,
      averageAt: Long?,
      lot1: Long?,
      lot10: Long?,
      lot100: Long?,
      lot1000: Long?,
      listingAt: Long?,
      updatedAt: Long,
    ) -> T,
  ): Query<T> = SelectForServerQuery(serverId) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2),
      cursor.getLong(3),
      cursor.getLong(4),
      cursor.getLong(5),
      cursor.getLong(6),
      cursor.getLong(7),
      cursor.getLong(8),
      cursor.getLong(9),
      cursor.getLong(10)!!
    )
  }

  public fun selectForServer(serverId: Long): Query<LocalItemPrice> =
      selectForServer(serverId, ::LocalItemPrice)

  /**
   * Counts the server's rows and returns 0 when there are none, since COUNT(*) always yields a
   * row.
   */
  public fun countForServer(serverId: Long): Query<Long> = CountForServerQuery(serverId) { cursor ->
    cursor.getLong(0)!!
  }

  public fun insert(
    serverId: Long,
    itemId: Long,
    name: String?,
    average: Long?,
    averageAt: Long?,
    listed1: Long?,
    listed10: Long?,
    listed100: Long?,
    listed1000: Long?,
    listingAt: Long?,
    updatedAt: Long,
  ): QueryResult<Long> {
    // The whole row is replaced on a key conflict.
    val result = driver.execute(408_463_303, """
        |INSERT OR REPLACE INTO localItemPrice(serverId, itemId, name, averagePrice, averageAt, lot1, lot10, lot100, lot1000, listingAt, updatedAt)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 11) {
          // average and listed1 to listed1000 fill averagePrice and lot1 to lot1000 by position.
          // Swapping two binds would store values in the wrong columns with no error, since all of
          // them are Long.
          var parameterIndex = 0
          bindLong(parameterIndex++, serverId)
          bindLong(parameterIndex++, itemId)
          bindString(parameterIndex++, name)
          bindLong(parameterIndex++, average)
          bindLong(parameterIndex++, averageAt)
          bindLong(parameterIndex++, listed1)
          bindLong(parameterIndex++, listed10)
          bindLong(parameterIndex++, listed100)
          bindLong(parameterIndex++, listed1000)
          bindLong(parameterIndex++, listingAt)
          bindLong(parameterIndex++, updatedAt)
        }
    // Inside a transaction this refresh waits for the commit; outside one, localItemPrice
    // listeners re-run at once.
    notifyQueries(408_463_303) { emit ->
      emit("localItemPrice")
    }
    return result
  }

  /**
   * Creates the row with this average when the item has none yet; an existing row is left alone.
   */
  public fun insertAverageIfAbsent(
    serverId: Long,
    itemId: Long,
    averagePrice: Long?,
    averageAt: Long?,
    updatedAt: Long,
  ): QueryResult<Long> {
    // When the key is already present, the insert is skipped and the result reports zero affected
    // rows. Only averagePrice, averageAt and updatedAt are given, so a new row's lot columns take
    // the table's own values.
    val result = driver.execute(340_119_001, """
        |INSERT OR IGNORE INTO localItemPrice(serverId, itemId, averagePrice, averageAt, updatedAt)
        |VALUES (?, ?, ?, ?, ?)
        """.trimMargin(), 5) {
          var parameterIndex = 0
          bindLong(parameterIndex++, serverId)
          bindLong(parameterIndex++, itemId)
          bindLong(parameterIndex++, averagePrice)
          bindLong(parameterIndex++, averageAt)
          bindLong(parameterIndex++, updatedAt)
        }
    notifyQueries(340_119_001) { emit ->
      emit("localItemPrice")
    }
    return result
  }

  /**
   * Writes the average only when it was observed no earlier than the stored one, so the value
   * observed last wins. averageAt is bound twice: as the new value and for the comparison.
   */
  public fun updateAverage(
    averagePrice: Long?,
    averageAt: Long?,
    updatedAt: Long,
    serverId: Long,
    itemId: Long,
  ): QueryResult<Long> {
    // Example: with a stored averageAt of 2000, a call at 1999 matches nothing and returns 0,
    // while a call at 2000 or later overwrites averagePrice, averageAt and updatedAt. With no row
    // for the key this also changes nothing, so a first observation needs insertAverageIfAbsent to
    // create the row.
    val result = driver.execute(1_592_496_602, """
        |UPDATE localItemPrice
        |SET averagePrice = ?, averageAt = ?, updatedAt = ?
        |WHERE serverId = ? AND itemId = ? AND (averageAt IS NULL OR averageAt <= ?)
        """.trimMargin(), 6) {
          var parameterIndex = 0
          bindLong(parameterIndex++, averagePrice)
          bindLong(parameterIndex++, averageAt)
          bindLong(parameterIndex++, updatedAt)
          bindLong(parameterIndex++, serverId)
          bindLong(parameterIndex++, itemId)
          // This last bind fills the `averageAt <= ?` test. With a null averageAt that test is
          // never true, so only rows whose stored averageAt is NULL change.
          bindLong(parameterIndex++, averageAt)
        }
    notifyQueries(1_592_496_602) { emit ->
      emit("localItemPrice")
    }
    return result
  }

  /**
   * Creates the row with these lots when the item has none yet; an existing row is left alone.
   */
  public fun insertListingIfAbsent(
    serverId: Long,
    itemId: Long,
    listed1: Long?,
    listed10: Long?,
    listed100: Long?,
    listed1000: Long?,
    listingAt: Long?,
    updatedAt: Long,
  ): QueryResult<Long> {
    // Listing counterpart of insertAverageIfAbsent: an existing key keeps all its values,
    // including its average.
    val result = driver.execute(1_368_632_652, """
        |INSERT OR IGNORE INTO localItemPrice(serverId, itemId, lot1, lot10, lot100, lot1000, listingAt, updatedAt)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          var parameterIndex = 0
          bindLong(parameterIndex++, serverId)
          bindLong(parameterIndex++, itemId)
          bindLong(parameterIndex++, listed1)
          bindLong(parameterIndex++, listed10)
          bindLong(parameterIndex++, listed100)
          bindLong(parameterIndex++, listed1000)
          bindLong(parameterIndex++, listingAt)
          bindLong(parameterIndex++, updatedAt)
        }
    notifyQueries(1_368_632_652) { emit ->
      emit("localItemPrice")
    }
    return result
  }

  /**
   * Writes the lots only when they were observed no earlier than the stored ones. listingAt is
   * bound twice: as the new value and for the comparison.
   */
  public fun updateListing(
    listed1: Long?,
    listed10: Long?,
    listed100: Long?,
    listed1000: Long?,
    listingAt: Long?,
    updatedAt: Long,
    serverId: Long,
    itemId: Long,
  ): QueryResult<Long> {
    // Lots are replaced as a set. With a stored listingAt of 300, a call at 300 overwrites all
    // four lots, even where the new values are null, while a call at 299 leaves them as they are.
    val result = driver.execute(935_182_156, """
        |UPDATE localItemPrice
        |SET lot1 = ?, lot10 = ?, lot100 = ?, lot1000 = ?, listingAt = ?, updatedAt = ?
        |WHERE serverId = ? AND itemId = ? AND (listingAt IS NULL OR listingAt <= ?)
        """.trimMargin(), 9) {
          var parameterIndex = 0
          bindLong(parameterIndex++, listed1)
          bindLong(parameterIndex++, listed10)
          bindLong(parameterIndex++, listed100)
          bindLong(parameterIndex++, listed1000)
          bindLong(parameterIndex++, listingAt)
          bindLong(parameterIndex++, updatedAt)
          bindLong(parameterIndex++, serverId)
          bindLong(parameterIndex++, itemId)
          // This is the comparison bind, and it must stay ninth to match the last placeholder.
          bindLong(parameterIndex++, listingAt)
        }
    notifyQueries(935_182_156) { emit ->
      emit("localItemPrice")
    }
    return result
  }

  /**
   * Drops every row of one server in a single statement and reports how many were deleted.
   */
  public fun deleteForServer(serverId: Long): QueryResult<Long> {
    val result = driver.execute(1_100_343_378, """DELETE FROM localItemPrice WHERE serverId = ?""", 1) {
          bindLong(0, serverId)
        }
    notifyQueries(1_100_343_378) { emit ->
      emit("localItemPrice")
    }
    return result
  }

  /**
   * Listeners are notified even when no row matched and nothing was deleted.
   */
  public fun deleteOne(serverId: Long, itemId: Long): QueryResult<Long> {
    val result = driver.execute(1_172_570_453, """DELETE FROM localItemPrice WHERE serverId = ? AND itemId = ?""", 2) {
          bindLong(0, serverId)
          bindLong(1, itemId)
        }
    notifyQueries(1_172_570_453) { emit ->
      emit("localItemPrice")
    }
    return result
  }

  /**
   * The key is stored on the query so that each re-run after a notification reads the same row
   * again.
   */
  private inner class SelectOneQuery<out T : Any>(
    public val serverId: Long,
    public val itemId: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Subscribes to localItemPrice only, the table name that every write in this class emits.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("localItemPrice", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("localItemPrice", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(332_258_822,
        """SELECT localItemPrice.serverId, localItemPrice.itemId, localItemPrice.name, localItemPrice.averagePrice, localItemPrice.averageAt, localItemPrice.lot1, localItemPrice.lot10, localItemPrice.lot100, localItemPrice.lot1000, localItemPrice.listingAt, localItemPrice.updatedAt FROM localItemPrice WHERE serverId = ? AND itemId = ?""", mapper, 2) {
      var parameterIndex = 0
      bindLong(parameterIndex++, this@SelectOneQuery.serverId)
      bindLong(parameterIndex++, this@SelectOneQuery.itemId)
    }

    override fun toString(): String = "LocalItemPrice.sq:selectOne"
  }

  private inner class SelectForServerQuery<out T : Any>(
    public val serverId: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("localItemPrice", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("localItemPrice", listener = listener)
    }

    /**
     * Rows come back in itemId order within the server.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(1_191_525_266,
        """SELECT localItemPrice.serverId, localItemPrice.itemId, localItemPrice.name, localItemPrice.averagePrice, localItemPrice.averageAt, localItemPrice.lot1, localItemPrice.lot10, localItemPrice.lot100, localItemPrice.lot1000, localItemPrice.listingAt, localItemPrice.updatedAt FROM localItemPrice WHERE serverId = ? ORDER BY itemId""", mapper, 1) {
      bindLong(0, this@SelectForServerQuery.serverId)
    }

    override fun toString(): String = "LocalItemPrice.sq:selectForServer"
  }

  private inner class CountForServerQuery<out T : Any>(
    public val serverId: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("localItemPrice", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("localItemPrice", listener = listener)
    }

    /**
     * The SQL text is fixed, so a constant identifier is passed and the driver can cache the
     * prepared statement across runs.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(1_043_215_379,
        """SELECT COUNT(*) FROM localItemPrice WHERE serverId = ?""", mapper, 1) {
      bindLong(0, this@CountForServerQuery.serverId)
    }

    /**
     * Names the .sq file and the query label, which is what appears when the query is printed or
     * logged.
     */
    override fun toString(): String = "LocalItemPrice.sq:countForServer"
  }
}
