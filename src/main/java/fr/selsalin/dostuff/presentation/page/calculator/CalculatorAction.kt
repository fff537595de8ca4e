package fr.selsalin.dostuff.presentation.page.calculator

import fr.selsalin.dostuff.domain.model.EquipmentItem
import fr.selsalin.dostuff.domain.model.build.CharacterClass
import fr.selsalin.dostuff.domain.model.build.Gender
import fr.selsalin.dostuff.domain.model.build.LoadoutPosition
import fr.selsalin.dostuff.domain.model.damage.DamageSource
import fr.selsalin.dostuff.domain.model.optimize.ObjectiveStrategy
import fr.selsalin.dostuff.domain.model.optimize.StatSubstitution
import fr.selsalin.dostuff.presentation.mvi.UiAction
import fr.selsalin.dostuff.presentation.page.stuff.PickerMode

/**
 * Ce que l'utilisateur peut faire sur le calculateur.
 */
sealed interface CalculatorAction : UiAction {
    /** Coche/décoche l'exclusion d'un objet. */
    data class SetBanned(val itemId: Int, val banned: Boolean) : CalculatorAction

    /** Décoche tous les objets exclus. */
    data object ClearBanned : CalculatorAction

    /** Met à jour le texte de recherche du panneau d'objets exclus. */
    data class SearchBanned(val text: String) : CalculatorAction

    /** Ajoute/retire une source d'attaque. */
    data class ToggleAttack(val source: DamageSource) : CalculatorAction

    /** Vide les attaques. */
    data object ClearAttacks : CalculatorAction

    /** Lance la synchronisation. */
    data object Synchronize : CalculatorAction

    /** Consomme le transfert reçu depuis l'écran Stuff. */
    data object ConsumeHandoff : CalculatorAction

    /** Ajoute/retire une caractéristique objectif. */
    data class ToggleObjective(val characteristicId: Int) : CalculatorAction

    /** Règle le poids d'un objectif. */
    data class SetWeight(val characteristicId: Int, val weight: Int) : CalculatorAction

    /** Déplace un objectif dans la priorité. */
    data class MoveObjective(val from: Int, val to: Int) : CalculatorAction

    /** Choisit la stratégie d'objectif. */
    data class SetStrategy(val strategy: ObjectiveStrategy) : CalculatorAction

    /** Ouvre/ferme le picker principal de caractéristiques. */
    data object ToggleObjectivePicker : CalculatorAction

    /** Ouvre/ferme le picker de minimums. */
    data object ToggleMinimumPicker : CalculatorAction

    /** Ajoute/retire un seuil minimum. */
    data class ToggleMinimum(val characteristicId: Int) : CalculatorAction

    /** Règle un seuil minimum. */
    data class SetMinimum(val characteristicId: Int, val value: Int) : CalculatorAction

    /** Autorise ou non les substitutions. */
    data class SetAllowSubstitutes(val allow: Boolean) : CalculatorAction

    /** Ouvre/ferme le picker de substitutions. */
    data object ToggleSubstitutePicker : CalculatorAction

    /** Active/désactive la forge. */
    data class SetForgeEnabled(val enabled: Boolean) : CalculatorAction

    /** Borne le poids maximal de la forge. */
    data class SetForgeMaximumWeight(val weight: Int) : CalculatorAction

    /** Active/désactive la transcendance. */
    data class SetTranscendenceEnabled(val enabled: Boolean) : CalculatorAction

    /** Coche/décoche une substitution. */
    data class ToggleSubstitute(val substitution: StatSubstitution) : CalculatorAction

    /** Règle le niveau du personnage. */
    data class SetLevel(val level: Int) : CalculatorAction

    /** Choisit la classe du personnage. */
    data class SetCharacterClass(val characterClass: CharacterClass) : CalculatorAction

    /** Choisit le sexe. */
    data class SetGender(val gender: Gender) : CalculatorAction

    /** Règle la valeur commune des parchemins. */
    data class SetScrollAll(val value: Int) : CalculatorAction

    /** Active/désactive l'hypothèse de bonus externes. */
    data class SetAssumeExternal(val assume: Boolean) : CalculatorAction

    /** Ouvre/ferme la liste des bonus externes. */
    data object ToggleExternalList : CalculatorAction

    /** Exclut/inclut un objet. */
    data class ToggleExcluded(val itemId: Int) : CalculatorAction

    /** Ouvre le picker sur une case. */
    data class OpenPicker(val position: LoadoutPosition) : CalculatorAction

    /** Ferme le picker. */
    data object ClosePicker : CalculatorAction

    /** Met à jour le texte de recherche du picker. */
    data class Search(val text: String) : CalculatorAction

    /** Plage de niveau du picker. */
    data class SetLevelFilter(val minimum: Int?, val maximum: Int?) : CalculatorAction

    /** Caractéristique filtrée et son minimal. */
    data class SetThreshold(val characteristicId: Int, val minimum: Int?) : CalculatorAction

    /** Bascule une catégorie dans le filtre. */
    data class ToggleType(val type: String) : CalculatorAction

    /** Vide tous les filtres du picker. */
    data object ClearFilters : CalculatorAction

    /** Change le mode d'affichage du picker. */
    data class SetPickerMode(val mode: PickerMode) : CalculatorAction

    /** Objet survolé par le curseur. */
    data class HoverItem(val itemId: Int?) : CalculatorAction

    /** Épingle un objet manuellement. */
    data class Pin(val item: EquipmentItem) : CalculatorAction

    /** Épingle/désépingle une case. */
    data class TogglePin(val position: LoadoutPosition) : CalculatorAction

    /** Épingle une panoplie. */
    data class PinSet(val setId: Int) : CalculatorAction

    /** Lance le calcul. */
    data object Launch : CalculatorAction

    /** Annule le calcul en cours. */
    data object Cancel : CalculatorAction

    /** Enregistre le résultat courant. */
    data object SaveResult : CalculatorAction

    /** Exporte la recherche. */
    data object ExportSearch : CalculatorAction

    /** Ouvre le résultat dans l'écran Stuff. */
    data object OpenInStuff : CalculatorAction

    /** Vide les cases non épinglées. */
    data object ClearUnpinnedSlots : CalculatorAction

    /** Affiche/masque le détail. */
    data object ToggleDetail : CalculatorAction

    /** Ferme l'erreur affichée. */
    data object DismissError : CalculatorAction
}
