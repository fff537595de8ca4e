/*
 * Reads and writes the per-server price catalogue state row (version, item count and sync time)
 * through a SqlDriver. Each write runs its statement and then notifies listeners on the
 * priceCatalogueState table. SelectQuery subscribes to that same table name, so an observed select
 * re-runs after any write. For a new server, insertStateIfAbsent must run before refreshState,
 * because refreshState only updates a row that already exists.
 */
package fr.selsalin.dostuff.data.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class PriceCatalogueStateQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor columns 0 to 3 follow the order of the SELECT list. Each !! asserts that its column is
   * non-null, so a NULL value would throw while mapping.
   */
  public fun <T : Any> select(serverId: Long, mapper: (
    serverId: Long,
    version: String,
    itemCount: Long,
    syncedAt: Long,
  ) -> T): Query<T> = SelectQuery(serverId) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!
    )
  }

  public fun select(serverId: Long): Query<PriceCatalogueState> = select(serverId) { serverId_,
      version, itemCount, syncedAt ->
    PriceCatalogueState(
      serverId_,
      version,
      itemCount,
      syncedAt
    )
  }

  public fun upsert(
    serverId: Long?,
    version: String,
    itemCount: Long,
    syncedAt: Long,
  ): QueryResult<Long> {
    // With INSERT OR REPLACE, a row that conflicts with an existing key replaces that row instead
    // of making the insert fail. The four binds follow the placeholder order.
    val result = driver.execute(-384138208,
        """INSERT OR REPLACE INTO priceCatalogueState(serverId, version, itemCount, syncedAt) VALUES (?, ?, ?, ?)""", 4) {
          var parameterIndex = 0
          bindLong(parameterIndex++, serverId)
          bindString(parameterIndex++, version)
          bindLong(parameterIndex++, itemCount)
          bindLong(parameterIndex++, syncedAt)
          }
    notifyQueries(-384138208) { emit ->
      emit("priceCatalogueState")
    }
    return result
  }

  /**
   * Insère l'état d'un serveur s'il n'existe pas encore, avec une version vide et le nombre de lignes
   * déjà présentes dans itemPrice pour ce serveur.
   */
  public fun insertStateIfAbsent(
    serverId: Long?,
    syncedAt: Long,
  ): QueryResult<Long> {
    // The operator is picked from serverId: a null id makes the subquery use IS, because = never
    // matches NULL. serverId is bound twice, once for the column and once for the count. For
    // example, server 3 with 12 itemPrice rows inserts (3, '', 12, syncedAt). If a row already
    // conflicts, OR IGNORE leaves it unchanged.
    val result = driver.execute(null,
        """
        |INSERT OR IGNORE INTO priceCatalogueState(serverId, version, itemCount, syncedAt)
        |VALUES (?, '', (SELECT COUNT(*) FROM itemPrice WHERE itemPrice.serverId ${ if (serverId == null) "IS" else "=" } ?), ?)
        """.trimMargin(), 3) {
          var parameterIndex = 0
          bindLong(parameterIndex++, serverId)
          bindLong(parameterIndex++, serverId)
          bindLong(parameterIndex++, syncedAt)
          }
    notifyQueries(789897437) { emit ->
      emit("priceCatalogueState")
    }
    return result
  }

  /**
   * Recale l'état d'un serveur sur le compte réel des lignes de itemPrice et met à jour son syncedAt.
   */
  public fun refreshState(serverId: Long, syncedAt: Long): QueryResult<Long> {
    // The binds follow the placeholders: serverId for the count subquery, then syncedAt, then
    // serverId for WHERE. When the server has no state row, nothing is updated.
    val result = driver.execute(1588561063,
        """
        |UPDATE priceCatalogueState
        |SET itemCount = (SELECT COUNT(*) FROM itemPrice WHERE itemPrice.serverId = ?), syncedAt = ?
        |WHERE serverId = ?
        """.trimMargin(), 3) {
          var parameterIndex = 0
          bindLong(parameterIndex++, serverId)
          bindLong(parameterIndex++, syncedAt)
          bindLong(parameterIndex++, serverId)
          }
    notifyQueries(1588561063) { emit ->
      emit("priceCatalogueState")
    }
    return result
  }

  /**
   * Keeps serverId so it can be bound on each execution. Listeners attach to the same table name
   * that the write methods emit.
   */
  private inner class SelectQuery<out T : Any>(
    public val serverId: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("priceCatalogueState", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("priceCatalogueState", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-451764243,
        """SELECT priceCatalogueState.serverId, priceCatalogueState.version, priceCatalogueState.itemCount, priceCatalogueState.syncedAt FROM priceCatalogueState WHERE serverId = ?""", mapper, 1) {
      var parameterIndex = 0
      bindLong(parameterIndex++, this@SelectQuery.serverId)
    }

    override fun toString(): String = "PriceCatalogueState.sq:select"
  }
}
