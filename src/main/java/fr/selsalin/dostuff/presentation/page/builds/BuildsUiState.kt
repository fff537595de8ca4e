package fr.selsalin.dostuff.presentation.page.builds

import androidx.compose.runtime.Immutable
import fr.selsalin.dostuff.domain.model.Characteristic
import fr.selsalin.dostuff.domain.model.EffectTemplate
import fr.selsalin.dostuff.domain.model.Element
import fr.selsalin.dostuff.domain.model.EquipmentItem
import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.domain.model.build.SavedBuild
import fr.selsalin.dostuff.domain.model.figure.Figure
import fr.selsalin.dostuff.presentation.mvi.UiState

/**
 * État de l'écran des builds : les builds enregistrés et les ressources nécessaires à leur
 * affichage (illustrations, icônes, caractéristiques, effets, panoplies, Figures).
 */
@Immutable
data class BuildsUiState(
    /** Builds enregistrés. */
    val builds: List<SavedBuild> = emptyList(),
    /** `true` une fois qu'une première liste de builds a été reçue. */
    private val isLoaded: Boolean = false,
    /** Octets des illustrations d'objets, indexés par identifiant d'objet. */
    val itemIcons: Map<Int, ByteArray> = emptyMap(),
    /** Octets des icônes d'emplacement, indexés par emplacement. */
    val slotIcons: Map<EquipmentSlot, ByteArray> = emptyMap(),
    /** Octets des icônes de classe (version masculine), indexés par classe. */
    val classIcons: Map<Int, ByteArray> = emptyMap(),
    /** Octets des icônes de classe (version féminine), indexés par classe. */
    val femaleClassIcons: Map<Int, ByteArray> = emptyMap(),
    /** Catalogue d'objets indexé par identifiant d'objet. */
    val itemsById: Map<Int, EquipmentItem> = emptyMap(),
    val characteristics: List<Characteristic> = emptyList(),
    val characteristicIcons: Map<Int, ByteArray> = emptyMap(),
    val elementIcons: Map<Element, ByteArray> = emptyMap(),
    val effectTemplates: Map<Int, EffectTemplate> = emptyMap(),
    /** Noms de panoplies indexés par identifiant de panoplie. */
    val setNames: Map<Int, String> = emptyMap(),
    /** Figures des personnages. */
    val figures: Map<String, Figure> = emptyMap(),
    val errorMessage: String? = null,
) : UiState {

    /** `true` quand la liste est chargée mais vide. */
    val isEmpty: Boolean get() = isLoaded && builds.isEmpty()
}
