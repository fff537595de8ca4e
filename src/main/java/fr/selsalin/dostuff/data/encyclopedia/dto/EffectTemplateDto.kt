package fr.selsalin.dostuff.data.encyclopedia.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Template d'effet d'arme/spell — définit le moule d'un effet.
 */
@Serializable
data class EffectTemplateDto(
    val id: Int = 0,

    /**
     * ID de la caractéristique concernée (-1 par défaut).
     */
    val characteristic: Int = -1,

    /**
     * Opérateur de la caractéristique.
     * JSON key réelle : "characteristicOperator"
     */
    @SerialName("characteristicOperator")
    val operator: String = "",

    /**
     * Indique si la valeur s'affiche en %.
     * JSON key réelle : "isInPercent"
     */
    val isInPercent: Boolean = false,

    /**
     * ID de l'icône associée.
     */
    val textIconReferenceId: Int = 0,

    /**
     * Description localisée du template.
     */
    val description: LocalizedTextDto = LocalizedTextDto()
)
