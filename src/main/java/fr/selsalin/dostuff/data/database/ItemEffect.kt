/*
 * Holds one effect line of an item as an immutable value whose toString, hashCode and equals cover
 * all eight properties, including the private position. Two effects that differ only in position
 * are therefore not equal, and their position still appears in printed output.
 */
package fr.selsalin.dostuff.data.database

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
public class ItemEffect(
  public val itemId: Long,
  private val position: Long,
  public val characteristicId: Long,
  public val effectId: Long,
  public val elementId: Long,
  public val category: Long,
  public val minValue: Long,
  public val maxValue: Long,
) {
  override fun toString(): String = "ItemEffect(itemId=$itemId, position=$position, " +
      "characteristicId=$characteristicId, effectId=$effectId, elementId=$elementId, " +
      "category=$category, minValue=$minValue, maxValue=$maxValue)"

  /**
   * Uses the same multiply-by-31 fold as Item, starting from itemId. No property is nullable, so
   * every step adds the Long's hash directly without a null check.
   */
  override fun hashCode(): Int {
    var result = itemId.hashCode()
    result = result * 31 + position.hashCode()
    result = result * 31 + characteristicId.hashCode()
    result = result * 31 + effectId.hashCode()
    result = result * 31 + elementId.hashCode()
    result = result * 31 + category.hashCode()
    result = result * 31 + minValue.hashCode()
    result = result * 31 + maxValue.hashCode()
    return result
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ItemEffect) return false
    if (itemId != other.itemId) return false
    if (position != other.position) return false
    if (characteristicId != other.characteristicId) return false
    if (effectId != other.effectId) return false
    if (elementId != other.elementId) return false
    if (category != other.category) return false
    if (minValue != other.minValue) return false
    if (maxValue != other.maxValue) return false
    return true
  }
}
