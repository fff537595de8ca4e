package fr.selsalin.dostuff.domain.model.damage

/**
 * Whether a line's rolled value is scaled ([SCALED]) or emitted verbatim ([UNSCALED]).
 */
enum class DamageScaling {
  /**
   * Declaration order fixes ordinal() and the order of entries.
   */
  SCALED,
  UNSCALED,
}
