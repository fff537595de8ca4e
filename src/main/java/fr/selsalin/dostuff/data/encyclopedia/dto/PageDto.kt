package fr.selsalin.dostuff.data.encyclopedia.dto

import kotlinx.serialization.Serializable

/**
 * Page paginée : nombre total d'éléments, taille de page, décalage et éléments de la page.
 *
 * Chaque champ a une valeur par défaut si absent.
 */
@Serializable
data class PageDto<T>(
    val total: Int = 0,
    val limit: Int = 0,
    val skip: Int = 0,
    val data: List<T> = emptyList(),
)
