/*
 * Lists, as a sealed set of UiAction values, every action the damage page can take, so a when over
 * DamageAction can be exhaustive.
 */
package fr.selsalin.dostuff.presentation.page.damage

import fr.selsalin.dostuff.presentation.mvi.UiAction

sealed interface DamageAction : UiAction {
    data object Synchronize : DamageAction

    data class LoadBuild(val id: String) : DamageAction

    data object ConsumeHandoff : DamageAction

    data class SearchBuilds(val text: String) : DamageAction

    data class SetOrder(val order: SourceOrder) : DamageAction

    data class SetView(val view: SourceView) : DamageAction

    data class SelectSource(val key: String) : DamageAction

    data class SelectGrade(val grade: Int) : DamageAction

    data class SetMelee(val isMelee: Boolean) : DamageAction

    data class SetTargetKind(val kind: TargetKind) : DamageAction

    /**
     * The value is nullable, so an action can clear the entry under this key as well as set it to
     * a number.
     */
    data class SetTargetValue(
        val key: Int,
        val value: Int?,
    ) : DamageAction

    data class ApplyTargetShortcut(val shortcut: TargetShortcut) : DamageAction

    data object DismissError : DamageAction
}
