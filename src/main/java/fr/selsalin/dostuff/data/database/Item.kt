/*
 * Holds one item record as an immutable value with hand-written toString, hashCode and equals. All
 * three cover every constructor property, including the private superTypeId, nameEn and slugFr.
 * Those private properties cannot be read from outside, but they still decide equality. hashCode
 * and equals walk the properties in the same order, so equal Items always hash the same. Changing
 * one of the two methods without the other breaks that contract for hash-based collections.
 */
package fr.selsalin.dostuff.data.database

import androidx.compose.runtime.internal.StabilityInferred

/**
 * setId and the properties from apCost through castTestLos are nullable, and both hashCode and
 * equals handle null explicitly for each of them.
 */
@StabilityInferred(parameters = 1)
public class Item(
  public val id: Long,
  public val typeId: Long,
  private val superTypeId: Long,
  public val slot: String,
  public val iconId: Long,
  public val level: Long,
  public val weight: Long,
  public val setId: Long?,
  public val criteria: String,
  public val twoHanded: Long,
  public val apCost: Long?,
  public val minRange: Long?,
  public val maxRange: Long?,
  public val criticalHitProbability: Long?,
  public val criticalHitBonus: Long?,
  public val maxCastPerTurn: Long?,
  public val castInLine: Long?,
  public val castInDiagonal: Long?,
  public val castTestLos: Long?,
  public val typeNameFr: String,
  public val nameFr: String,
  private val nameEn: String,
  private val slugFr: String,
  public val descriptionFr: String,
) {
  /**
   * Prints the private properties too, so log output shows nameEn and slugFr even though callers
   * cannot read them.
   */
  override fun toString(): String = "Item(id=$id, typeId=$typeId, superTypeId=$superTypeId, " +
      "slot=$slot, iconId=$iconId, level=$level, weight=$weight, setId=$setId, " +
      "criteria=$criteria, twoHanded=$twoHanded, apCost=$apCost, minRange=$minRange, " +
      "maxRange=$maxRange, criticalHitProbability=$criticalHitProbability, " +
      "criticalHitBonus=$criticalHitBonus, maxCastPerTurn=$maxCastPerTurn, " +
      "castInLine=$castInLine, castInDiagonal=$castInDiagonal, castTestLos=$castTestLos, " +
      "typeNameFr=$typeNameFr, nameFr=$nameFr, nameEn=$nameEn, slugFr=$slugFr, " +
      "descriptionFr=$descriptionFr)"

  /**
   * Starts from id's hash, then at each step multiplies the running value by 31 and adds the next
   * property's hash, wrapping silently on Int overflow. For example, with id 5 and typeId 2,
   * Long.hashCode gives 5 and 2, so the second step yields 5 * 31 + 2 = 157.
   */
  override fun hashCode(): Int {
    var result = id.hashCode()
    result = result * 31 + typeId.hashCode()
    result = result * 31 + superTypeId.hashCode()
    result = result * 31 + slot.hashCode()
    result = result * 31 + iconId.hashCode()
    result = result * 31 + level.hashCode()
    result = result * 31 + weight.hashCode()
    // A null adds 0, so a null setId and a setId of 0L contribute the same step; equals still
    // tells them apart.
    result = result * 31 + (setId?.hashCode() ?: 0)
    result = result * 31 + criteria.hashCode()
    result = result * 31 + twoHanded.hashCode()
    result = result * 31 + (apCost?.hashCode() ?: 0)
    result = result * 31 + (minRange?.hashCode() ?: 0)
    result = result * 31 + (maxRange?.hashCode() ?: 0)
    result = result * 31 + (criticalHitProbability?.hashCode() ?: 0)
    result = result * 31 + (criticalHitBonus?.hashCode() ?: 0)
    result = result * 31 + (maxCastPerTurn?.hashCode() ?: 0)
    result = result * 31 + (castInLine?.hashCode() ?: 0)
    result = result * 31 + (castInDiagonal?.hashCode() ?: 0)
    result = result * 31 + (castTestLos?.hashCode() ?: 0)
    result = result * 31 + typeNameFr.hashCode()
    result = result * 31 + nameFr.hashCode()
    result = result * 31 + nameEn.hashCode()
    result = result * 31 + slugFr.hashCode()
    result = result * 31 + descriptionFr.hashCode()
    return result
  }

  /**
   * Checks identity first as a shortcut, then the type, then each property in declaration order,
   * returning false at the first difference. The != on nullable Longs treats two nulls as equal
   * and a null against a value as different.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Item) return false
    if (id != other.id) return false
    if (typeId != other.typeId) return false
    if (superTypeId != other.superTypeId) return false
    if (slot != other.slot) return false
    if (iconId != other.iconId) return false
    if (level != other.level) return false
    if (weight != other.weight) return false
    if (setId != other.setId) return false
    if (criteria != other.criteria) return false
    if (twoHanded != other.twoHanded) return false
    if (apCost != other.apCost) return false
    if (minRange != other.minRange) return false
    if (maxRange != other.maxRange) return false
    if (criticalHitProbability != other.criticalHitProbability) return false
    if (criticalHitBonus != other.criticalHitBonus) return false
    if (maxCastPerTurn != other.maxCastPerTurn) return false
    if (castInLine != other.castInLine) return false
    if (castInDiagonal != other.castInDiagonal) return false
    if (castTestLos != other.castTestLos) return false
    if (typeNameFr != other.typeNameFr) return false
    if (nameFr != other.nameFr) return false
    if (nameEn != other.nameEn) return false
    if (slugFr != other.slugFr) return false
    if (descriptionFr != other.descriptionFr) return false
    return true
  }
}
