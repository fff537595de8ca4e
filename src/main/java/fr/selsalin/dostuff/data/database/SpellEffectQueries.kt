/*
 * Wraps access to the spellEffect table through SQLDelight: reading every row in a fixed order,
 * inserting or replacing one row, and clearing the table. The generic selectAll builds a Query
 * whose cursor mapper reads sixteen columns by position, and the no-argument overload passes them
 * straight into SpellEffect. insert and deleteAll run their statement through the driver first and
 * then notify listeners of "spellEffect", so live queries on that table re-run after each write.
 */
package fr.selsalin.dostuff.data.database

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

@StabilityInferred(parameters = 0)
public class SpellEffectQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Rows come sorted by spellId, grade, critical, then position. Cursor indexes follow the SELECT
   * list, so reordering either the columns or the lambda parameters silently swaps values.
   * maxValue at index 7 is the only column read without !!, so it is the only one allowed to be
   * NULL; a NULL in any other column throws.
   */
  public fun <T : Any> selectAll(mapper: (
    spellId: Long,
    grade: Long,
    critical: Long,
    position: Long,
    effectId: Long,
    elementId: Long,
    minValue: Long,
    maxValue: Long?,
    extra: Long,
    duration: Long,
    visible: Long,
    zoneShape: Long,
    zoneSize: Long,
    zoneMinSize: Long,
    decreaseStep: Long,
    decreaseCount: Long,
  ) -> T): Query<T> = Query(972499948, arrayOf("spellEffect"), driver, "SpellEffect.sq", "selectAll", """
  |SELECT spellEffect.spellId, spellEffect.grade, spellEffect.critical, spellEffect.position, spellEffect.effectId, spellEffect.elementId, spellEffect.minValue, spellEffect.maxValue, spellEffect.extra, spellEffect.duration, spellEffect.visible, spellEffect.zoneShape, spellEffect.zoneSize, spellEffect.zoneMinSize, spellEffect.decreaseStep, spellEffect.decreaseCount FROM spellEffect ORDER BY spellId, grade, critical, position
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7),
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)!!
    )
  }

  public fun selectAll(): Query<SpellEffect> = selectAll { spellId, grade, critical, position,
      effectId, elementId, minValue, maxValue, extra, duration, visible, zoneShape, zoneSize,
      zoneMinSize, decreaseStep, decreaseCount ->
    SpellEffect(
      spellId,
      grade,
      critical,
      position,
      effectId,
      elementId,
      minValue,
      maxValue,
      extra,
      duration,
      visible,
      zoneShape,
      zoneSize,
      zoneMinSize,
      decreaseStep,
      decreaseCount
    )
  }

  public fun insert(
    spellId: Long,
    grade: Long,
    critical: Long,
    position: Long,
    effectId: Long,
    elementId: Long,
    minValue: Long,
    maxValue: Long?,
    extra: Long,
    duration: Long,
    visible: Long,
    zoneShape: Long,
    zoneSize: Long,
    zoneMinSize: Long,
    decreaseStep: Long,
    decreaseCount: Long,
  ): QueryResult<Long> {
    // INSERT OR REPLACE overwrites a row that clashes with an existing row on the table's unique
    // key instead of failing. The 16 tells the driver how many parameters to bind.
    val result = driver.execute(-1094028494, """
        |INSERT OR REPLACE INTO spellEffect(
        |    spellId, grade, critical, position, effectId, elementId, minValue, maxValue, extra, duration,
        |    visible, zoneShape, zoneSize, zoneMinSize, decreaseStep, decreaseCount
        |)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 16) {
          // Bind indexes are zero-based and must match the order of the column list in the
          // statement.
          bindLong(0, spellId)
          bindLong(1, grade)
          bindLong(2, critical)
          bindLong(3, position)
          bindLong(4, effectId)
          bindLong(5, elementId)
          bindLong(6, minValue)
          bindLong(7, maxValue)
          bindLong(8, extra)
          bindLong(9, duration)
          bindLong(10, visible)
          bindLong(11, zoneShape)
          bindLong(12, zoneSize)
          bindLong(13, zoneMinSize)
          bindLong(14, decreaseStep)
          bindLong(15, decreaseCount)
        }
    notifyQueries(-1094028494) { emit ->
      emit("spellEffect")
    }
    return result
  }

  public fun deleteAll(): QueryResult<Long> {
    // There is no WHERE clause, so every row is removed, and the returned value is the number of
    // affected rows.
    val result = driver.execute(-1965201187, """DELETE FROM spellEffect""", 0)
    // This runs after the delete, so listeners re-query an already emptied table.
    notifyQueries(-1965201187) { emit ->
      emit("spellEffect")
    }
    return result
  }
}
