package fr.selsalin.dostuff.data.database

/**
 * Une recette de craft : le résultat, le métier qui le fabrique et le niveau requis.
 */
public data class Recipe(
  public val resultId: Long,
  public val jobId: Long,
  public val jobLevel: Long,
)
