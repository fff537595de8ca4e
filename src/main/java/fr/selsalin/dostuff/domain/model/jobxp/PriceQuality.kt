package fr.selsalin.dostuff.domain.model.jobxp

/** Niveau de confiance d'un prix calculé, de bon à absent. */
enum class PriceQuality { RELIABLE, AVERAGE, MISSING, UNPRICED }
