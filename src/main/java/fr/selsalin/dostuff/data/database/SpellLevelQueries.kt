/*
 * Reads, inserts and clears the spellLevel table through the SQLDelight driver. selectAll maps its
 * 14 integer columns by position into a caller's mapper or a SpellLevel. insert and deleteAll each
 * notify the spellLevel table afterwards, so live selectAll queries re-run.
 */
package fr.selsalin.dostuff.data.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

public class SpellLevelQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Ordered by spell, then grade, so each spell's grades come out contiguous and ascending.
   */
  public fun <T : Any> selectAll(mapper: (
    spellId: Long,
    grade: Long,
    minPlayerLevel: Long,
    apCost: Long,
    minRange: Long,
    maxRange: Long,
    rangeCanBeBoosted: Long,
    criticalRate: Long,
    maxCastPerTurn: Long,
    maxCastPerTarget: Long,
    castInLine: Long,
    castInDiagonal: Long,
    castTestLos: Long,
    needFreeTrapCell: Long,
  ) -> T): Query<T> = Query(-2_041_385_562, arrayOf("spellLevel"), driver, "SpellLevel.sq", "selectAll", """
  |SELECT spellLevel.spellId, spellLevel.grade, spellLevel.minPlayerLevel, spellLevel.apCost, spellLevel.minRange, spellLevel.maxRange, spellLevel.rangeCanBeBoosted, spellLevel.criticalRate, spellLevel.maxCastPerTurn, spellLevel.maxCastPerTarget, spellLevel.castInLine, spellLevel.castInDiagonal, spellLevel.castTestLos, spellLevel.needFreeTrapCell
  |FROM spellLevel
  |ORDER BY spellId, grade
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!
    )
  }

  /**
   * Each row is built into a SpellLevel. A NULL in any of the 14 columns throws at the !! before
   * the constructor runs.
   */
  public fun selectAll(): Query<SpellLevel> = selectAll(::SpellLevel)

  /**
   * All 14 values are bound as integers, in the order of this parameter list.
   */
  public fun insert(
    spellId: Long,
    grade: Long,
    minPlayerLevel: Long,
    apCost: Long,
    minRange: Long,
    maxRange: Long,
    rangeCanBeBoosted: Long,
    criticalRate: Long,
    maxCastPerTurn: Long,
    maxCastPerTarget: Long,
    castInLine: Long,
    castInDiagonal: Long,
    castTestLos: Long,
    needFreeTrapCell: Long,
  ): QueryResult<Long> {
    // Keyed by (spellId, grade): a second insert of the same grade replaces the first.
    val result = driver.execute(-503_672_118, """
        |INSERT OR REPLACE INTO spellLevel(spellId, grade, minPlayerLevel, apCost, minRange, maxRange, rangeCanBeBoosted, criticalRate, maxCastPerTurn, maxCastPerTarget, castInLine, castInDiagonal, castTestLos, needFreeTrapCell)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 14) {
          // Indexes run from 0 to 13 in the column order of the INSERT, matching the 14 passed as
          // the parameter count. A column added to the SQL needs a bind here at the same position.
          var parameterIndex = 0
          bindLong(parameterIndex++, spellId)
          bindLong(parameterIndex++, grade)
          bindLong(parameterIndex++, minPlayerLevel)
          bindLong(parameterIndex++, apCost)
          bindLong(parameterIndex++, minRange)
          bindLong(parameterIndex++, maxRange)
          bindLong(parameterIndex++, rangeCanBeBoosted)
          bindLong(parameterIndex++, criticalRate)
          bindLong(parameterIndex++, maxCastPerTurn)
          bindLong(parameterIndex++, maxCastPerTarget)
          bindLong(parameterIndex++, castInLine)
          bindLong(parameterIndex++, castInDiagonal)
          bindLong(parameterIndex++, castTestLos)
          bindLong(parameterIndex++, needFreeTrapCell)
        }
    // Notifying spellLevel after the write makes observers of selectAll query again.
    notifyQueries(-503_672_118) { emit ->
      emit("spellLevel")
    }
    return result
  }

  public fun deleteAll(): QueryResult<Long> {
    // Removes every grade of every spell. The result holds the number of rows deleted.
    val result = driver.execute(1_337_620_941, """DELETE FROM spellLevel""", 0)
    // This notifies the same table as insert, so observers re-run after the clear as well as after
    // each later insert.
    notifyQueries(1_337_620_941) { emit ->
      emit("spellLevel")
    }
    return result
  }
}
