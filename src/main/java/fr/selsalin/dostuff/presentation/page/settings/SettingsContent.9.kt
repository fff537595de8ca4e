/*
 * Settings rows that edit a CalculatorDefaults value without mutating it: each row reads one
 * property and, on change, passes a copy with only that property replaced to the caller's update
 * callback, which receives the whole new value. Composable rows keep their change lambdas in
 * remember, keyed on update and defaults. Replaying the welcome and resetting preferences are sent
 * as SettingsAction values to onAction instead.
 */
package fr.selsalin.dostuff.presentation.page.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import fr.selsalin.dostuff.designsystem.atom.AppSecondaryButton
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.molecule.StepperField
import fr.selsalin.dostuff.designsystem.molecule.ValueSlider
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import fr.selsalin.dostuff.domain.model.CalculatorDefaults
import fr.selsalin.dostuff.presentation.forge.ForgeBudgetSlider

/**
 * Only minimumMovementPoints changes; every other setting in defaults is carried into the copy.
 */
private fun updateMinimumMovementPoints(update: (CalculatorDefaults) -> Unit, defaults: CalculatorDefaults, value: Int) {
    update(defaults.copy(minimumMovementPoints = value))
}

@Composable
private fun MovementPointsField(defaults: CalculatorDefaults, update: (CalculatorDefaults) -> Unit) {
    val value = defaults.minimumMovementPoints
    // Lambda mémorisée : elle n'est recréée qu'avec la mise à jour ou les réglages, et non à
    // chaque passe de composition.
    val onChange = remember(update, defaults) {
        { changed: Int -> update(defaults.copy(minimumMovementPoints = changed)) }
    }
    // The stepper is bounded by CalculatorDefaults.movementPointRange.
    StepperField(value = value, onChange = onChange, range = CalculatorDefaults.movementPointRange, description = "Points de mouvement exigés par défaut")
}

/**
 * Sets flagA alone, so flagB and the forge settings keep their values from defaults.
 */
private fun updateFlagA(update: (CalculatorDefaults) -> Unit, defaults: CalculatorDefaults, on: Boolean) {
    update(defaults.copy(flagA = on))
}

private fun updateFlagB(update: (CalculatorDefaults) -> Unit, defaults: CalculatorDefaults, on: Boolean) {
    update(defaults.copy(flagB = on))
}

private fun updateForgeEnabled(update: (CalculatorDefaults) -> Unit, defaults: CalculatorDefaults, on: Boolean) {
    // forge is copied as well, so switching it on or off keeps the current maximumWeight.
    update(defaults.copy(forge = defaults.forge.copy(enabled = on)))
}

private fun updateForgeWeight(update: (CalculatorDefaults) -> Unit, defaults: CalculatorDefaults, weight: Int) {
    update(defaults.copy(forge = defaults.forge.copy(maximumWeight = weight)))
}

/**
 * Réglage du poids de forge maximal par défaut pour les recherches.
 */
@Composable
private fun ForgeBudgetField(defaults: CalculatorDefaults, update: (CalculatorDefaults) -> Unit) {
    val weight = defaults.forge.maximumWeight
    // Lambda mémorisée : elle n'est recréée qu'avec la mise à jour ou les réglages.
    val onChange = remember(update, defaults) {
        { value: Int -> updateForgeWeight(update, defaults, value) }
    }
    ForgeBudgetSlider(
        weight = weight,
        onWeightChange = onChange,
        enabled = defaults.forge.enabled,
        description = "Budget de forge par défaut",
    )
}

private fun updateSolverThreads(update: (CalculatorDefaults) -> Unit, defaults: CalculatorDefaults, threads: Int) {
    update(defaults.copy(solverThreads = threads))
}

@Composable
private fun SolverThreadsField(defaults: CalculatorDefaults, update: (CalculatorDefaults) -> Unit) {
    val value = defaults.solverThreads
    // Lambda mémorisée : elle n'est recréée qu'avec la mise à jour ou les réglages, et non à
    // chaque passe de composition.
    val onChange = remember(update, defaults) { { threads: Int -> update(defaults.copy(solverThreads = threads)) } }
    // The thread count is limited to CalculatorDefaults.solverThreadRange.
    StepperField(value = value, onChange = onChange, range = CalculatorDefaults.solverThreadRange, description = "Nombre de recherches en parallèle")
}

private fun updateSolverMemory(update: (CalculatorDefaults) -> Unit, defaults: CalculatorDefaults, mebibytes: Int) {
    update(defaults.copy(solverMemoryMebibytes = mebibytes))
}

/**
 * Réglage de la mémoire maximale d'une recherche. Le plafond proposé dépend de la mémoire de
 * la machine.
 */
@Composable
private fun SolverMemoryField(defaults: CalculatorDefaults, state: SettingsUiState, update: (CalculatorDefaults) -> Unit) {
    val value = defaults.solverMemoryMebibytes
    // The ceiling is recomputed from the machine memory at each composition and is not part of the
    // lambda's key, because the lambda does not read it.
    val range = SettingsLabels.memoryCeilingRange(state.machineMemory)
    // The key must include defaults: a lambda kept from an older snapshot would copy that snapshot
    // and undo changes made to other settings since.
    val onChange = remember(update, defaults) { { mebibytes: Int -> update(defaults.copy(solverMemoryMebibytes = mebibytes)) } }
    // The label formatter is remembered without keys, so the same function reference is passed at
    // every composition; step 2048 is in the same mebibyte unit as value.
    ValueSlider(value = value, range = range, onChange = onChange, label = remember { SettingsLabels::memoryLabelFormatter }, step = 2048, description = "Mémoire maximale d'une recherche")
}

/**
 * Usage statistics are not part of CalculatorDefaults, so this setting goes through onAction as a
 * SettingsAction.
 */
private fun updateUsageStatistics(onAction: (SettingsAction) -> Unit, enabled: Boolean) {
    onAction(SettingsAction.SetUsageStatistics(enabled))
}

@Composable
private fun ReplayWelcomeButton(onAction: (SettingsAction) -> Unit) {
    // The click lambda is rebuilt only when onAction changes.
    val action = remember(onAction) { { onAction(SettingsAction.ReplayWelcome) } }
    AppSecondaryButton(text = "Revoir", onClick = action)
}

@Composable
private fun ResetPreferencesButton(onAction: (SettingsAction) -> Unit) {
    val action = remember(onAction) { { onAction(SettingsAction.ResetPreferences) } }
    AppSecondaryButton(text = "Réinitialiser", onClick = action)
}

/** Valeur affichée dans la typographie de code. */
@Composable
private fun CodeText(value: String) {
    AppText(text = value, style = AppTheme.typography.code)
}
