/*
 * Reads and writes the three set tables through a SqlDriver: set rows, their bonus lines and their
 * members, plus a join of members to item icons. Each select comes in two forms: one takes a
 * mapper lambda over the cursor columns, and the other passes a mapper that builds the matching
 * data class. Each write runs one statement and then notifies the table it touched, so live Query
 * objects watching that table re-run. Inherited transaction support lets callers group several
 * writes together.
 */
package fr.selsalin.dostuff.data.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

class ItemSetQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Sets come ordered by level, then by French name. Every column is read with !!, so a NULL in
   * the table throws instead of reaching the mapper.
   */
  public fun <T : Any> selectAllSets(mapper: (
    id: Long,
    level: Long,
    nameFr: String,
    nameEn: String,
  ) -> T): Query<T> = Query(-714_438_489, arrayOf("itemSet"), driver, "ItemSet.sq", "selectAllSets", "SELECT itemSet.id, itemSet.level, itemSet.nameFr, itemSet.nameEn FROM itemSet ORDER BY level, nameFr") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!
    )
  }

  /**
   * Delegates to the mapper overload and builds one ItemSet per row.
   */
  public fun selectAllSets(): Query<ItemSet> = selectAllSets { id, level, nameFr, nameEn ->
    ItemSet(
      id,
      level,
      nameFr,
      nameEn
    )
  }

  /**
   * Rows are ordered by set, then piece threshold, then position. For example, rows (set 1, 2
   * pieces, position 0), (1, 2, 1) and (1, 3, 0) arrive in that order, so a caller can group
   * bonuses by set and threshold in a single pass.
   */
  public fun <T : Any> selectAllBonuses(mapper: (
    setId: Long,
    pieceCount: Long,
    position: Long,
    characteristicId: Long,
    effectId: Long,
    elementId: Long,
    minValue: Long,
    maxValue: Long,
  ) -> T): Query<T> = Query(99_156_215, arrayOf("itemSetBonus"), driver, "ItemSet.sq", "selectAllBonuses", "SELECT itemSetBonus.setId, itemSetBonus.pieceCount, itemSetBonus.position, itemSetBonus.characteristicId, itemSetBonus.effectId, itemSetBonus.elementId, itemSetBonus.minValue, itemSetBonus.maxValue FROM itemSetBonus ORDER BY setId, pieceCount, position") { cursor ->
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

  public fun selectAllBonuses(): Query<ItemSetBonus> = selectAllBonuses { setId, pieceCount, position, characteristicId, effectId, elementId, minValue, maxValue ->
    ItemSetBonus(
      setId,
      pieceCount,
      position,
      characteristicId,
      effectId,
      elementId,
      minValue,
      maxValue
    )
  }

  /**
   * Members are ordered by set, then by item id, and this query listens for changes to
   * itemSetMember only.
   */
  public fun <T : Any> selectAllMembers(mapper: (setId: Long, itemId: Long) -> T): Query<T> = Query(983_968_003, arrayOf("itemSetMember"), driver, "ItemSet.sq", "selectAllMembers", "SELECT itemSetMember.setId, itemSetMember.itemId FROM itemSetMember ORDER BY setId, itemId") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!
    )
  }

  public fun selectAllMembers(): Query<ItemSetMember> = selectAllMembers { setId, itemId ->
    ItemSetMember(
      setId,
      itemId
    )
  }

  /**
   * Member icons in one pass, ordered by set, then by item level and name.
   */
  public fun <T : Any> selectAllMemberIcons(mapper: (setId: Long, iconId: Long) -> T): Query<T> =
      Query(-1_217_215_606, arrayOf("itemSetMember", "item"), driver, "ItemSet.sq",
      "selectAllMemberIcons", "SELECT m.setId, i.iconId FROM itemSetMember m JOIN item i ON i.id = m.itemId ORDER BY m.setId, i.level, i.nameFr") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!
    )
  }

  /**
   * Rows come from an inner join, so a member whose itemId matches no item row yields no icon.
   * Because the query watches both itemSetMember and item, writes to either table refresh it.
   */
  public fun selectAllMemberIcons(): Query<SelectAllMemberIcons> = selectAllMemberIcons { setId, iconId ->
    SelectAllMemberIcons(
      setId,
      iconId
    )
  }

  /**
   * When id is null, NULL is bound. INSERT OR REPLACE means a row that clashes with an existing
   * one on a uniqueness constraint replaces it instead of failing.
   */
  public fun insertSet(
    id: Long?,
    level: Long,
    nameFr: String,
    nameEn: String,
  ): QueryResult<Long> {
    val result = driver.execute(-920_170_726, """INSERT OR REPLACE INTO itemSet(id, level, nameFr, nameEn) VALUES (?, ?, ?, ?)""", 4) {
              // Binding indices start at 0 and follow the placeholder order, so the bind calls
              // must stay in column order or values land in the wrong columns.
              var parameterIndex = 0
              bindLong(parameterIndex++, id)
              bindLong(parameterIndex++, level)
              bindString(parameterIndex++, nameFr)
              bindString(parameterIndex++, nameEn)
            }
    // Notifying after the write makes Query objects watching itemSet, such as selectAllSets,
    // re-run.
    notifyQueries(-920_170_726) { emit -> emit("itemSet") }
    return result
  }

  public fun insertBonus(
    setId: Long,
    pieceCount: Long,
    position: Long,
    characteristicId: Long,
    effectId: Long,
    elementId: Long,
    minValue: Long,
    maxValue: Long,
  ): QueryResult<Long> {
    // The SQL spans two lines, and trimMargin strips the leading | markers before execution. The
    // eight placeholders match the eight bind calls below.
    val result = driver.execute(463_791_319, """
    |INSERT OR REPLACE INTO itemSetBonus(setId, pieceCount, position, characteristicId, effectId, elementId, minValue, maxValue)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 8) {
              var parameterIndex = 0
              bindLong(parameterIndex++, setId)
              bindLong(parameterIndex++, pieceCount)
              bindLong(parameterIndex++, position)
              bindLong(parameterIndex++, characteristicId)
              bindLong(parameterIndex++, effectId)
              bindLong(parameterIndex++, elementId)
              bindLong(parameterIndex++, minValue)
              bindLong(parameterIndex++, maxValue)
            }
    notifyQueries(463_791_319) { emit -> emit("itemSetBonus") }
    return result
  }

  /**
   * Uses the same replace-on-conflict write as the other inserts, for one set-item pairing. It
   * notifies itemSetMember listeners, which include selectAllMemberIcons.
   */
  public fun insertMember(setId: Long, itemId: Long): QueryResult<Long> {
    val result = driver.execute(1_798_266_082, """INSERT OR REPLACE INTO itemSetMember(setId, itemId) VALUES (?, ?)""", 2) {
              var parameterIndex = 0
              bindLong(parameterIndex++, setId)
              bindLong(parameterIndex++, itemId)
            }
    notifyQueries(1_798_266_082) { emit -> emit("itemSetMember") }
    return result
  }

  /**
   * Deletes from itemSet alone and notifies only itemSet listeners. Bonus and member rows are
   * cleared by the two methods below.
   */
  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(-894_432_217, """DELETE FROM itemSet""", 0)
    notifyQueries(-894_432_217) { emit -> emit("itemSet") }
    return result
  }

  /**
   * Removes every bonus line for every set in one statement. The returned result wraps the
   * driver's affected-row count.
   */
  public fun deleteAllBonuses(): QueryResult<Long> {
    val result = driver.execute(-1_748_860_186, """DELETE FROM itemSetBonus""", 0)
    notifyQueries(-1_748_860_186) { emit -> emit("itemSetBonus") }
    return result
  }

  /**
   * Removes every set-item pairing and notifies itemSetMember listeners, which also refreshes the
   * member icon query.
   */
  public fun deleteAllMembers(): QueryResult<Long> {
    val result = driver.execute(-864_048_398, """DELETE FROM itemSetMember""", 0)
    notifyQueries(-864_048_398) { emit -> emit("itemSetMember") }
    return result
  }
}
