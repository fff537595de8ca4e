/*
 * Holds one itemSpellModifier row as five non-null Long columns.
 */
package fr.selsalin.dostuff.data.database

data class ItemSpellModifier(
  val itemId: Long,
  private val position: Long,
  val spellId: Long,
  val effectId: Long,
  val amount: Long,
)
