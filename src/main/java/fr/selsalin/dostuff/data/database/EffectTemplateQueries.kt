/*
 * Reads, upserts and clears rows of the effectTemplate table through a SQLDelight driver.
 * selectAll builds a Query that maps each cursor row through a caller-supplied mapper, and a
 * no-argument overload maps rows to EffectTemplate. insert and deleteAll run their statements
 * directly, then call notifyQueries with the table name "effectTemplate". selectAll lists that
 * same table name, so observers of any selectAll query are told to re-run after each write.
 */
package fr.selsalin.dostuff.data.database

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

@StabilityInferred(parameters = 0)
public class EffectTemplateQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor indexes 0 to 6 follow the order of the SELECT list, so the mapper arguments must be
   * kept in that order if the SQL changes. Each getter is forced with !!, so a NULL in any column
   * throws instead of reaching the mapper.
   */
  public fun <T : Any> selectAll(mapper: (
    id: Long,
    characteristicId: Long,
    characteristicOperator: String,
    inPercent: Long,
    iconReference: Long,
    descriptionFr: String,
    descriptionEn: String,
  ) -> T): Query<T> = Query(1_756_747_262, arrayOf("effectTemplate"), driver, "EffectTemplate.sq",
      "selectAll",
      "SELECT effectTemplate.id, effectTemplate.characteristicId, effectTemplate.characteristicOperator, effectTemplate.inPercent, effectTemplate.iconReference, effectTemplate.descriptionFr, effectTemplate.descriptionEn FROM effectTemplate") {
      cursor: SqlCursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!
    )
  }

  /**
   * Passes the seven columns into the EffectTemplate constructor in the same order the mapper
   * receives them.
   */
  public fun selectAll(): Query<EffectTemplate> = selectAll { id, characteristicId,
      characteristicOperator, inPercent, iconReference, descriptionFr, descriptionEn ->
    EffectTemplate(
      id,
      characteristicId,
      characteristicOperator,
      inPercent,
      iconReference,
      descriptionFr,
      descriptionEn
    )
  }

  /**
   * With OR REPLACE, a row that breaks a uniqueness constraint replaces the existing row instead
   * of failing. A null id is bound as SQL NULL.
   */
  public fun insert(
    id: Long?,
    characteristicId: Long,
    characteristicOperator: String,
    inPercent: Long,
    iconReference: Long,
    descriptionFr: String,
    descriptionEn: String,
  ): QueryResult<Long> {
    val result = driver.execute(1_902_137_952, """
        |INSERT OR REPLACE INTO effectTemplate(id, characteristicId, characteristicOperator, inPercent, iconReference, descriptionFr, descriptionEn)
        |VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) { val statement: SqlPreparedStatement = this
          // The index starts at 0 and post-increments, so the seven binds land on placeholders 0
          // to 6 in the column order written in the INSERT. Reordering these lines would put
          // values in the wrong columns.
          var parameterIndex = 0
          statement.bindLong(parameterIndex++, id)
          statement.bindLong(parameterIndex++, characteristicId)
          statement.bindString(parameterIndex++, characteristicOperator)
          statement.bindLong(parameterIndex++, inPercent)
          statement.bindLong(parameterIndex++, iconReference)
          statement.bindString(parameterIndex++, descriptionFr)
          statement.bindString(parameterIndex++, descriptionEn)
        }
    // Runs after execute, so listeners re-query only once the row has been written.
    notifyQueries(1_902_137_952) { emit ->
      emit("effectTemplate")
    }
    return result
  }

  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(-1_180_953_873, """DELETE FROM effectTemplate""", 0)
    notifyQueries(-1_180_953_873) { emit ->
      emit("effectTemplate")
    }
    return result
  }
}
