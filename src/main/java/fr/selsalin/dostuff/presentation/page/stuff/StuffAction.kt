/*
 * Declares every action the stuff page can send as one sealed family of UiAction values. Actions
 * with no input are data objects, which are singletons. Actions with input are data classes, which
 * compare equal when their fields match: two Search("bow") values are equal. Because the interface
 * is sealed, a `when` over StuffAction can be exhaustive without an else branch, so adding a case
 * makes each such `when` handle it.
 */
package fr.selsalin.dostuff.presentation.page.stuff

import fr.selsalin.dostuff.domain.model.EquipmentItem
import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.domain.model.build.CharacterClass
import fr.selsalin.dostuff.domain.model.build.Gender
import fr.selsalin.dostuff.domain.model.build.PrimaryCharacteristic
import fr.selsalin.dostuff.presentation.mvi.UiAction

/** Equipment editing + catalog filtering + build management. */
sealed interface StuffAction : UiAction {
    data object Synchronize : StuffAction
    data class SetLevel(val level: Int) : StuffAction
    data class SetCharacterClass(val characterClass: CharacterClass) : StuffAction
    data class SetGender(val gender: Gender) : StuffAction
    /**
     * SetScroll and SetAllocation have the same fields but are distinct types, so a `when` tells
     * them apart by type and not by payload.
     */
    data class SetScroll(val primary: PrimaryCharacteristic, val value: Int) : StuffAction
    data class SetAllocation(val primary: PrimaryCharacteristic, val value: Int) : StuffAction
    data object ScrollEverything : StuffAction
    data object ResetAllocation : StuffAction
    data class SelectSlot(val slot: EquipmentSlot) : StuffAction
    data object CancelSelection : StuffAction
    data class Search(val text: String) : StuffAction
    /**
     * Both bounds are nullable, so either end of the level range can be sent without a number,
     * independently of the other.
     */
    data class SetLevelFilter(val minimum: Int?, val maximum: Int?) : StuffAction
    /**
     * The minimum is nullable, so a threshold for a characteristic id can be sent without a value.
     */
    data class SetThreshold(val characteristicId: Int, val minimum: Int?) : StuffAction
    data class ToggleType(val type: String) : StuffAction
    data class SetForgemagic(val characteristicId: Int, val value: Int) : StuffAction
    data object ClearFilters : StuffAction
    data class SaveBuild(val name: String) : StuffAction
    data class LoadBuild(val id: String) : StuffAction
    data object DeleteBuild : StuffAction
    data object ClearEquipment : StuffAction
    data object ResetBuild : StuffAction
    /**
     * The item is nullable, so a hover action can be sent that carries no item.
     */
    data class HoverItem(val item: EquipmentItem?) : StuffAction
    /**
     * The fully qualified EquipmentItem is the same type as the one imported above, so Equip and
     * HoverItem carry the same kind of item.
     */
    data class Equip(val item: fr.selsalin.dostuff.domain.model.EquipmentItem) : StuffAction
    data class ChoosePosition(val position: Int) : StuffAction
    /**
     * A slot alone does not pin down a place here: this and the following slot-based actions pair
     * the slot with a position index.
     */
    data class Unequip(val slot: fr.selsalin.dostuff.domain.model.EquipmentSlot, val position: Int) : StuffAction
    data class OpenForge(val slot: fr.selsalin.dostuff.domain.model.EquipmentSlot, val position: Int) : StuffAction
    data class SetForgeValue(val characteristicId: Int, val value: Int) : StuffAction
    data class AddForgeExotic(val characteristicId: Int) : StuffAction
    data class RemoveForgeExotic(val characteristicId: Int) : StuffAction
    data object ConfirmForge : StuffAction
    data object CancelForge : StuffAction
    data class OpenTranscendence(val slot: fr.selsalin.dostuff.domain.model.EquipmentSlot, val position: Int) : StuffAction
    /**
     * The rune is nullable, so a selection can be sent that carries no rune.
     */
    data class SelectRune(val rune: fr.selsalin.dostuff.domain.model.build.TranscendenceRune?) : StuffAction
    data object ConfirmTranscendence : StuffAction
    data object CancelTranscendence : StuffAction
    data class RemoveTranscendence(val slot: fr.selsalin.dostuff.domain.model.EquipmentSlot, val position: Int) : StuffAction
    data class ClearForge(val slot: fr.selsalin.dostuff.domain.model.EquipmentSlot, val position: Int) : StuffAction
    data object OpenPetLevel : StuffAction
    data class SetPetLevelDraft(val level: Int) : StuffAction
    data object ConfirmPetLevel : StuffAction
    data object CancelPetLevel : StuffAction
    data class OpenSetEquip(val setId: Int) : StuffAction
    data class ToggleSetPiece(val itemId: Int) : StuffAction
    data object ConfirmSetEquip : StuffAction
    data object CancelSetEquip : StuffAction
    data class ChooseSetPosition(val position: Int) : StuffAction
    data object ConfirmSetPosition : StuffAction
    data class SetPickerMode(val mode: PickerMode) : StuffAction
    data object ConsumeHandoff : StuffAction
    data object DismissError : StuffAction
}
