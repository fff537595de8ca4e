package fr.selsalin.dostuff.data.encyclopedia.dto

import kotlinx.serialization.Serializable

/**
 * Texte localisé `{ fr, en }`.
 *
 * Chaque champ vaut `""` par défaut, ce qui garde le parsing robuste si un champ manque.
 */
@Serializable
data class LocalizedTextDto(
    val fr: String = "",
    val en: String = "",
)
