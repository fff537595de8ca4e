package fr.selsalin.dostuff.domain.model

/** How the window presents its title bar. */
enum class TitleBarMode { AUTO, CUSTOM, SYSTEM }
