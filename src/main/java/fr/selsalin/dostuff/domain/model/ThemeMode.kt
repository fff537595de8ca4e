package fr.selsalin.dostuff.domain.model

/** Theme selection; [SYSTEM] follows the platform. */
public enum class ThemeMode { DARK, LIGHT, SYSTEM }
