package fr.selsalin.dostuff.domain.model.damage

/**
 * Which kind of source a [DamageSource] came from.
 */
enum class SourceKind {
  /**
   * Declaration order fixes ordinal() and the order of entries.
   */
  WEAPON,
  SPELL,
}
