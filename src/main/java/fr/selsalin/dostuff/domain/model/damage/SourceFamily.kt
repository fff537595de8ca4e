package fr.selsalin.dostuff.domain.model.damage

/**
 * The family a [DamageSource] belongs to: [NORMAL] for a directly-used source, the
 * rest for placed effects.
 */
enum class SourceFamily {
  /**
   * Declaration order fixes ordinal() and the order of entries.
   */
  NORMAL,
  TRAP,
  GLYPH,
  RUNE,
  BOMB,
}
