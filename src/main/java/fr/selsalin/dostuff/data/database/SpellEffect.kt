/*
 * Describes one effect of a spell at a given grade and critical flag, with its element, value
 * range, duration and zone; maxValue may be null.
 */
package fr.selsalin.dostuff.data.database

data class SpellEffect(
  public val spellId: Long,
  public val grade: Long,
  public val critical: Long,
  private val position: Long,
  public val effectId: Long,
  public val elementId: Long,
  public val minValue: Long,
  public val maxValue: Long?,
  public val extra: Long,
  public val duration: Long,
  public val visible: Long,
  public val zoneShape: Long,
  public val zoneSize: Long,
  public val zoneMinSize: Long,
  public val decreaseStep: Long,
  public val decreaseCount: Long,
)
