package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.runtime.Immutable

/**
 * Type de ressource proposé au choix, avec son nombre d'éléments.
 */
@Immutable
data class ResourceTypeOption(
    val id: Int,
    val name: String,
    val itemCount: Int,
)
