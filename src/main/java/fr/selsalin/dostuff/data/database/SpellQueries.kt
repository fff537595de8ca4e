/*
 * Provides SQL access to the spell table through a SQLDelight driver: two reads that return rows
 * in display order, plus an insert-or-replace and a delete-all. Reads pass each row's ten columns,
 * by position, to a caller's mapper or to Spell. Both writes notify listeners on the "spell"
 * table, so observers of queries from selectAll and selectForBreed are told to re-read.
 */
package fr.selsalin.dostuff.data.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class SpellQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Rows are sorted by breedId, then displayOrder, with id breaking ties. Cursor indexes 0 to 9
   * must follow the SELECT column order, and each !! assumes that column holds no NULL.
   */
  public fun <T : Any> selectAll(mapper: (
    id: Long,
    breedId: Long,
    typeId: Long,
    variantId: Long,
    variantRank: Long,
    displayOrder: Long,
    iconId: Long,
    nameFr: String,
    nameEn: String,
    descriptionFr: String,
  ) -> T): Query<T> = Query(196_292_221, arrayOf("spell"), driver, "Spell.sq", "selectAll",
      """SELECT spell.id, spell.breedId, spell.typeId, spell.variantId, spell.variantRank, spell.displayOrder, spell.iconId, spell.nameFr, spell.nameEn, spell.descriptionFr FROM spell ORDER BY breedId, displayOrder, id""") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!
    )
  }

  /**
   * Spell's constructor takes the ten values in this order, so it serves as the mapper.
   */
  public fun selectAll(): Query<Spell> = selectAll(::Spell)

  /**
   * Maps rows exactly as selectAll does, but runs through SelectForBreedQuery so breedId is bound
   * as a parameter; rows within a breed are ordered by displayOrder, then id.
   */
  public fun <T : Any> selectForBreed(breedId: Long, mapper: (
    id: Long,
    breedId: Long,
    typeId: Long,
    variantId: Long,
    variantRank: Long,
    displayOrder: Long,
    iconId: Long,
    nameFr: String,
    nameEn: String,
    descriptionFr: String,
  ) -> T): Query<T> = SelectForBreedQuery(breedId) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!
    )
  }

  public fun selectForBreed(breedId: Long): Query<Spell> = selectForBreed(breedId, ::Spell)

  /**
   * Because of INSERT OR REPLACE, a row clashing with an existing key replaces that row instead of
   * failing.
   */
  public fun insert(
    id: Long?,
    breedId: Long,
    typeId: Long,
    variantId: Long,
    variantRank: Long,
    displayOrder: Long,
    iconId: Long,
    nameFr: String,
    nameEn: String,
    descriptionFr: String,
  ): QueryResult<Long> {
    val result = driver.execute(1_737_155_137, """
        |INSERT OR REPLACE INTO spell(id, breedId, typeId, variantId, variantRank, displayOrder, iconId, nameFr, nameEn, descriptionFr)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 10) {
          // Bind indexes start at 0 and follow the placeholders, so these calls must stay in
          // column order.
          var parameterIndex = 0
          bindLong(parameterIndex++, id)
          bindLong(parameterIndex++, breedId)
          bindLong(parameterIndex++, typeId)
          bindLong(parameterIndex++, variantId)
          bindLong(parameterIndex++, variantRank)
          bindLong(parameterIndex++, displayOrder)
          bindLong(parameterIndex++, iconId)
          bindString(parameterIndex++, nameFr)
          bindString(parameterIndex++, nameEn)
          bindString(parameterIndex++, descriptionFr)
        }
    notifyQueries(1_737_155_137) { emit ->
      emit("spell")
    }
    return result
  }

  /**
   * Empties the whole table and notifies spell listeners just as insert does.
   */
  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(1_553_558_382, """DELETE FROM spell""", 0)
    notifyQueries(1_553_558_382) { emit ->
      emit("spell")
    }
    return result
  }

  /**
   * Needed because the SQL has a bound parameter; it listens on the spell table like selectAll, so
   * insert and deleteAll reach its observers.
   */
  private inner class SelectForBreedQuery<out T : Any>(
    private val breedId: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("spell", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("spell", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_419_011_791, """SELECT spell.id, spell.breedId, spell.typeId, spell.variantId, spell.variantRank, spell.displayOrder, spell.iconId, spell.nameFr, spell.nameEn, spell.descriptionFr FROM spell WHERE breedId = ? ORDER BY displayOrder, id""", mapper, 1) {
      var parameterIndex = 0
      bindLong(parameterIndex++, breedId)
    }

    override fun toString(): String = "Spell.sq:selectForBreed"
  }
}
