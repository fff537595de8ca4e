package fr.selsalin.dostuff.domain.model

/** The elements. */
enum class Element { NEUTRAL, EARTH, FIRE, WATER, AIR }
