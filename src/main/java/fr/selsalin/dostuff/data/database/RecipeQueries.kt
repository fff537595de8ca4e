/*
 * Reads and writes rows of the recipe table through a SqlDriver, mapping each selected row either
 * into a caller-supplied type or into Recipe. Each write runs through driver.execute and then
 * calls notifyQueries with the table name "recipe". SelectByResultIdsQuery registers its listeners
 * on that same table name, so any Query returned by selectByResultIds is told to re-run after an
 * insert or a deleteAll.
 */
package fr.selsalin.dostuff.data.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class RecipeQueries(
  driver: SqlDriver
) : TransacterImpl(driver) {
  /**
   * Cursor columns 0, 1 and 2 are read as resultId, jobId and jobLevel, matching the SELECT column
   * order; the !! expects none of them to be null.
   */
  fun <T : Any> selectByResultIds(resultId: Collection<Long>, mapper: (
    resultId: Long,
    jobId: Long,
    jobLevel: Long,
  ) -> T): Query<T> = SelectByResultIdsQuery(resultId) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!
    )
  }

  fun selectByResultIds(resultId: Collection<Long>): Query<Recipe> = selectByResultIds(resultId) {
      resultId, jobId, jobLevel ->
    Recipe(
      resultId,
      jobId,
      jobLevel
    )
  }

  fun insert(
    resultId: Long?,
    jobId: Long,
    jobLevel: Long,
  ): QueryResult<Long> {
    // INSERT OR REPLACE replaces a row that conflicts with a uniqueness constraint instead of
    // failing; resultId is nullable here and is bound as given.
    val result = driver.execute(998698243, """
        |INSERT OR REPLACE INTO recipe(resultId, jobId, jobLevel) VALUES (?, ?, ?)
        """.trimMargin(), 3) {
          var parameterIndex = 0
          bindLong(parameterIndex++, resultId)
          bindLong(parameterIndex++, jobId)
          bindLong(parameterIndex++, jobLevel)
        }
    notifyQueries(998698243) { emit ->
      emit("recipe")
    }
    return result
  }

  fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(1006719340, """DELETE FROM recipe""", 0)
    notifyQueries(1006719340) { emit ->
      emit("recipe")
    }
    return result
  }

  private inner class SelectByResultIdsQuery<out T : Any>(
    private val resultId: Collection<Long>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Query.Listener) {
      driver.addListener("recipe", listener = listener)
    }

    public override fun removeListener(listener: Query.Listener) {
      driver.removeListener("recipe", listener = listener)
    }

    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // One placeholder is built per id, so three ids give three placeholders, and the loop below
      // binds them in the collection's iteration order.
      val resultIdIndexes = createArguments(count = resultId.size)
      return driver.executeQuery(null,
        "SELECT recipe.resultId, recipe.jobId, recipe.jobLevel FROM recipe WHERE resultId IN " +
          resultIdIndexes + " ORDER BY resultId", mapper, resultId.size) {
        var parameterIndex = 0
        for (resultId_ in resultId) {
          bindLong(parameterIndex++, resultId_)
        }
      }
    }

    public override fun toString(): String = "Recipe.sq:selectByResultIds"
  }
}
