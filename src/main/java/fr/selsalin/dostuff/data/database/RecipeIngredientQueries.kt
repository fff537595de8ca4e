/*
 * Reads and writes recipe ingredient rows through a SqlDriver. insert and deleteAll run their
 * statement and then notify listeners on the recipeIngredient table. SelectForResultsQuery
 * subscribes to that same table name, so an observed selectForResults re-runs after each write.
 * selectForResults takes several recipe results at once and returns their ingredients grouped by
 * recipe.
 */
package fr.selsalin.dostuff.data.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class RecipeIngredientQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  public fun <T : Any> selectForResults(resultId: Collection<Long>, mapper: (
    resultId: Long,
    ordinal: Long,
    ingredientId: Long,
    quantity: Long,
  ) -> T): Query<T> = SelectForResultsQuery(resultId) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!
    )
  }

  public fun selectForResults(resultId: Collection<Long>): Query<RecipeIngredient> =
      selectForResults(resultId) { resultId_, ordinal, ingredientId, quantity ->
    RecipeIngredient(
      resultId_,
      ordinal,
      ingredientId,
      quantity
    )
  }

  public fun insert(
    resultId: Long,
    ordinal: Long,
    ingredientId: Long,
    quantity: Long,
  ): QueryResult<Long> {
    // With INSERT OR REPLACE, a row that conflicts with an existing key replaces that row instead
    // of being rejected.
    val result = driver.execute(-83276108,
        """INSERT OR REPLACE INTO recipeIngredient(resultId, ordinal, ingredientId, quantity) VALUES (?, ?, ?, ?)""", 4) {
          var parameterIndex = 0
          bindLong(parameterIndex++, resultId)
          bindLong(parameterIndex++, ordinal)
          bindLong(parameterIndex++, ingredientId)
          bindLong(parameterIndex++, quantity)
          }
    notifyQueries(-83276108) { emit ->
      emit("recipeIngredient")
    }
    return result
  }

  /**
   * Removes every ingredient row, since there is no filter, then notifies listeners the same way
   * insert does.
   */
  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(1638385179,
        """DELETE FROM recipeIngredient""", 0)
    notifyQueries(1638385179) { emit ->
      emit("recipeIngredient")
    }
    return result
  }

  private inner class SelectForResultsQuery<out T : Any>(
    public val resultId: Collection<Long>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("recipeIngredient", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("recipeIngredient", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
          // Builds one placeholder per id, and the bind loop fills them in the collection's
          // iteration order. For example, ids [7, 9] give two markers, with 7 bound at index 0 and
          // 9 at index 1. The collection size is passed as the parameter count. ORDER BY resultId,
          // ordinal keeps each recipe's ingredients together and in ordinal order.
          val resultIdIndexes = createArguments(count = resultId.size)
          return driver.executeQuery(null,
          "SELECT recipeIngredient.resultId, recipeIngredient.ordinal, recipeIngredient.ingredientId, recipeIngredient.quantity FROM recipeIngredient WHERE resultId IN $resultIdIndexes ORDER BY resultId, ordinal", mapper, resultId.size) {
            var parameterIndex = 0
            resultId.forEach {
              bindLong(parameterIndex++, it)
            }
          }
          }

    override fun toString(): String = "RecipeIngredient.sq:selectForResults"
  }
}
