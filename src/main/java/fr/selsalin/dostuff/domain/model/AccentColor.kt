package fr.selsalin.dostuff.domain.model

/**
 * The user-picked accent colour. Default = [BLUE].
 */
enum class AccentColor { BLUE, VIOLET, EMERALD, AMBER, ROSE }
