/*
 * Runs SQL on the itemSpellModifier table through a SqlDriver. Each write executes its statement
 * first and then calls notifyQueries with the table name, so any live Query from selectAll is told
 * to re-run.
 */
package fr.selsalin.dostuff.data.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

public class ItemSpellModifierQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Rows are sorted by itemId, then position. Columns are read by index in SELECT order, and each
   * !! throws if a column is NULL.
   */
  public fun <T : Any> selectAll(mapper: (
    itemId: Long,
    position: Long,
    spellId: Long,
    effectId: Long,
    amount: Long,
  ) -> T): Query<T> = Query(1_060_039_001, arrayOf("itemSpellModifier"), driver, "ItemSpellModifier.sq", "selectAll", "SELECT itemSpellModifier.itemId, itemSpellModifier.position, itemSpellModifier.spellId, itemSpellModifier.effectId, itemSpellModifier.amount FROM itemSpellModifier ORDER BY itemId, position") {
      cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!
    )
  }

  public fun selectAll(): Query<ItemSpellModifier> = selectAll { itemId, position, spellId, effectId, amount ->
    ItemSpellModifier(
      itemId,
      position,
      spellId,
      effectId,
      amount
    )
  }

  public fun insert(
    itemId: Long,
    position: Long,
    spellId: Long,
    effectId: Long,
    amount: Long,
  ): QueryResult<Long> {
    // Without a column list, values bind in table column order. A row that clashes on a unique key
    // replaces the old row instead of failing.
    val result = driver.execute(1_603_826_917, """INSERT OR REPLACE INTO itemSpellModifier VALUES (?, ?, ?, ?, ?)""", 5) {
          var parameterIndex = 0
          bindLong(parameterIndex++, itemId)
          bindLong(parameterIndex++, position)
          bindLong(parameterIndex++, spellId)
          bindLong(parameterIndex++, effectId)
          bindLong(parameterIndex++, amount)
        }
    notifyQueries(1_603_826_917) { emit ->
      emit("itemSpellModifier")
    }
    return result
  }

  public fun deleteAll(): QueryResult<Long> {
    // Clears every row and notifies listeners just like insert.
    val result = driver.execute(-1_877_662_134, """DELETE FROM itemSpellModifier""", 0)
    notifyQueries(-1_877_662_134) { emit ->
      emit("itemSpellModifier")
    }
    return result
  }
}
