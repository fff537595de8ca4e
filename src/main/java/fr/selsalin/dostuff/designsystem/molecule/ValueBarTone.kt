package fr.selsalin.dostuff.designsystem.molecule

/** Fill tones for [ValueBar]. */
enum class ValueBarTone {
    Neutral,
    Accent,
    Warning,
    Over,
}
