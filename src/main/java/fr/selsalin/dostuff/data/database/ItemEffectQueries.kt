/*
 * Wraps SQL statements on the itemEffect table so callers get rows as Kotlin values. Each read is
 * returned as a Query that re-runs when the table changes; each write runs right away and then
 * tells listeners on "itemEffect" that the table changed. Every read comes in two forms: one takes
 * a mapper lambda that receives the columns in order, and one builds the matching row class.
 */
package fr.selsalin.dostuff.data.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

public class ItemEffectQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns every effect grouped by item and, within an item, in position order. Each column is
   * read with a non-null assertion, so a NULL in any column throws when the row is mapped.
   */
  public fun <T : Any> selectAll(mapper: (
    itemId: Long,
    position: Long,
    characteristicId: Long,
    effectId: Long,
    elementId: Long,
    category: Long,
    minValue: Long,
    maxValue: Long,
  ) -> T): Query<T> = Query(-713622971, arrayOf("itemEffect"), driver, "ItemEffect.sq", "selectAll", """
  |SELECT itemEffect.itemId, itemEffect.position, itemEffect.characteristicId, itemEffect.effectId, itemEffect.elementId, itemEffect.category, itemEffect.minValue, itemEffect.maxValue FROM itemEffect ORDER BY itemId, position
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!
    )
  }

  public fun selectAll(): Query<ItemEffect> = selectAll { itemId, position, characteristicId,
      effectId, elementId, category, minValue, maxValue ->
    ItemEffect(
      itemId,
      position,
      characteristicId,
      effectId,
      elementId,
      category,
      minValue,
      maxValue
    )
  }

  /**
   * Counts each item once per characteristic. For example, if item 5 has two effects on
   * characteristic 3 and item 7 has one, characteristic 3 gets itemCount 2. Rows with a negative
   * characteristicId are left out.
   */
  public fun <T : Any> countItemsPerCharacteristic(mapper: (characteristicId: Long, itemCount: Long) -> T): Query<T> =
      Query(604839783, arrayOf("itemEffect"), driver, "ItemEffect.sq",
      "countItemsPerCharacteristic", """
  |SELECT characteristicId, count(DISTINCT itemId) AS itemCount
  |FROM itemEffect WHERE characteristicId >= 0 GROUP BY characteristicId
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!
    )
  }

  public fun countItemsPerCharacteristic(): Query<CountItemsPerCharacteristic> =
      countItemsPerCharacteristic { characteristicId, itemCount ->
    CountItemsPerCharacteristic(
      characteristicId,
      itemCount
    )
  }

  public fun insert(
    itemId: Long,
    position: Long,
    characteristicId: Long,
    effectId: Long,
    elementId: Long,
    category: Long,
    minValue: Long,
    maxValue: Long,
  ): QueryResult<Long> {
    // INSERT OR REPLACE means that if the new row clashes with a uniqueness constraint on
    // itemEffect, SQLite deletes the old row and stores this one instead of failing.
    val result = driver.execute(-1026036871, """
        |INSERT OR REPLACE INTO itemEffect(itemId, position, characteristicId, effectId, elementId, category, minValue, maxValue)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          // Bind indexes start at zero and go up in the same order as the placeholders, so the
          // bind calls must follow the column list.
          var parameterIndex = 0
          bindLong(parameterIndex++, itemId)
          bindLong(parameterIndex++, position)
          bindLong(parameterIndex++, characteristicId)
          bindLong(parameterIndex++, effectId)
          bindLong(parameterIndex++, elementId)
          bindLong(parameterIndex++, category)
          bindLong(parameterIndex++, minValue)
          bindLong(parameterIndex++, maxValue)
        }
    // Without this step, queries that are being observed on itemEffect would not re-run after the
    // write.
    notifyQueries(-1026036871) { emit ->
      emit("itemEffect")
    }
    return result
  }

  public fun deleteAll(): QueryResult<Long> {
    // Removes every row with no filter, then notifies listeners the same way insert does.
    val result = driver.execute(643643190, """DELETE FROM itemEffect""", 0)
    notifyQueries(643643190) { emit ->
      emit("itemEffect")
    }
    return result
  }
}
