/*
 * Renders the attack part of the damage calculator: the user picks a source kind, searches that
 * kind's attack sources and toggles them into or out of the selection held in CalculatorUiState.
 * The kind and the search text live only in this composable. The attack list, icons, loading flag,
 * notice, objective and strategy come from the state, and every change goes back through onAction
 * as CalculatorAction.ToggleAttack. Chosen attacks are listed below the picker, each with a remove
 * button, followed by explanatory notes that appear only once something is selected.
 */
package fr.selsalin.dostuff.presentation.page.calculator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import fr.selsalin.dostuff.designsystem.atom.AppGameImage
import fr.selsalin.dostuff.designsystem.atom.AppIconButton
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.molecule.SegmentedControl
import fr.selsalin.dostuff.designsystem.molecule.StatusMessage
import fr.selsalin.dostuff.designsystem.molecule.StatusTone
import fr.selsalin.dostuff.designsystem.organism.SearchableSelect
import fr.selsalin.dostuff.designsystem.organism.SelectOption
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import fr.selsalin.dostuff.domain.common.SearchText
import fr.selsalin.dostuff.domain.model.damage.DamageSource
import fr.selsalin.dostuff.domain.model.damage.SourceKind
import fr.selsalin.dostuff.domain.model.optimize.DamageObjective
import fr.selsalin.dostuff.domain.model.optimize.ObjectiveStrategy

/**
 * The attack block: a kind switch, a searchable picker over the attack sources of that kind,
 * the selected attacks with a remove button each, and notes on how their damage is counted.
 */
@Composable
fun AttackObjectiveSection(
    state: CalculatorUiState,
    onAction: (CalculatorAction) -> Unit,
) {
    // Kind is local UI state and is not part of CalculatorUiState, so it survives recomposition
    // through remember but is not seen by the action handler.
    var kind by remember { mutableStateOf(SourceKind.SPELL) }
    // Search text for the picker; it is cleared whenever the kind switch changes so a spell query
    // never filters weapons.
    var query by remember { mutableStateOf("") }
    val spacing = AppTheme.spacing
    Column(verticalArrangement = Arrangement.spacedBy(spacing.small)) {
        SegmentedControl(
            options = listOf(SourceKind.SPELL, SourceKind.WEAPON),
            selected = kind,
            onSelect = {
                kind = it
                query = ""
            },
            label = { if (it == SourceKind.SPELL) "Sorts" else "Arme" },
            modifier = Modifier.fillMaxWidth(),
            fillEqually = true,
        )
        // Recomputed only when the source list, kind or query changes; tokens of the query are
        // computed once, while each source name is tokenized inside the filter.
        val sources = remember(state.attackSources, kind, query) {
            val tokens = SearchText.tokens(query)
            // Keeps only sources of the current kind that have at least one damage line and whose
            // name tokens match the query; an empty query is left to SearchText.matches.
            state.attackSources.filter {
                it.kind == kind &&
                    it.lines.isNotEmpty() &&
                    SearchText.matches(SearchText.tokens(it.name), tokens)
            }.sortedWith(compareBy<DamageSource>({ DamageObjective.blocker(it) != null }, { it.name }))
        }
        // Picker label: spells are scoped to the character's class and level, weapons to the
        // single equipped slot.
        val scope = if (kind == SourceKind.SPELL) {
            "${state.characterClass.label} · niveau ${state.level}"
        } else {
            "Une seule arme équipée"
        }
        // The selected value is always null, so the picker acts as an add/remove trigger; the
        // chosen attacks are shown in the rows further down instead.
        SearchableSelect(
            label = scope,
            selected = null,
            placeholder = if (state.attacksLoading) "Chargement…" else
                if (kind == SourceKind.SPELL) "Ajouter un sort" else "Choisir une arme",
            options = sources.map { source ->
                val selected = state.attacks.any {
                    // An attack counts as selected by its kind and identifier pair, the same key
                    // used for attackIcons.
                    it.source.kind == source.kind && it.source.identifier == source.identifier
                }
                // The option id is the identifier alone; every entry in sources already shares one
                // kind, and onSelect resolves the id against that same filtered list.
                SelectOption(
                    id = source.identifier.toString(),
                    name = source.name,
                    detail = when {
                        // The first matching branch wins. A blocked source reads "Sans dégâts"
                        // even when selected, a selected one hides its cost, and only a graded
                        // source shows its rank, for example "rang 3 · 4 PA".
                        DamageObjective.blocker(source) != null -> "Sans dégâts"
                        selected -> "Sélectionné"
                        source.grade != null -> "rang ${source.grade} · ${source.actionPointCost} PA"
                        else -> "${source.actionPointCost} PA"
                    },
                    iconBytes = state.attackIcons[source.kind to source.identifier],
                )
            },
            query = query,
            onQueryChange = { query = it },
            onSelect = { id ->
                sources.firstOrNull { it.identifier.toString() == id }?.let { source ->
                    onAction(CalculatorAction.ToggleAttack(source))
                }
            },
            modifier = Modifier.fillMaxWidth(),
            searchPlaceholder = if (kind == SourceKind.SPELL) {
                "Chercher un sort…"
            } else {
                "Chercher une arme…"
            },
            emptyMessage = if (state.attacksLoading) "Chargement en cours…" else
                "Aucune frappe trouvée à ce niveau.",
        )
        // A notice from the state is shown as a warning between the picker and the selected
        // attacks.
        state.attackNotice?.let {
            StatusMessage(text = it, tone = StatusTone.Warning)
        }
        // One row per selected attack, in the order the state holds them; icons are looked up with
        // the same kind and identifier key as in the picker.
        state.attacks.forEach { attack ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(spacing.small),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AppGameImage(
                    bytes = state.attackIcons[attack.source.kind to attack.source.identifier],
                    contentDescription = "Icône ${attack.source.name}",
                    size = spacing.extraLarge,
                )
                // Weight 1f lets the text column take the remaining width, pushing the remove
                // button to the row's end.
                Column(modifier = Modifier.weight(1f)) {
                    AppText(
                        text = attack.source.name,
                        style = AppTheme.typography.titleSmall,
                    )
                    // A spell with no grade is displayed as rank 1.
                    AppText(
                        text = if (attack.source.kind == SourceKind.WEAPON) {
                            "Arme imposée au stuff"
                        } else {
                            "Rang ${attack.source.grade ?: 1}"
                        },
                        style = AppTheme.typography.bodySmall,
                        color = AppTheme.colors.contentMuted,
                    )
                }
                // Removal sends the same ToggleAttack action as picking the source again in the
                // picker.
                AppIconButton(
                    icon = AppIcons.close,
                    contentDescription = "Retirer ${attack.source.name}",
                    onClick = { onAction(CalculatorAction.ToggleAttack(attack.source)) },
                )
            }
        }
        // The counting notes appear only once at least one attack is selected.
        if (state.attacks.isNotEmpty()) {
            AppText(
                text = "Dégâts moyens d'un lancer, critiques compris, contre une " +
                    "cible sans résistances : le chiffre de la fiche du sort. Toutes " +
                    "les frappes comptent au même poids, une par source ; ce n'est " +
                    "pas une rotation de tour.",
                style = AppTheme.typography.bodySmall,
                color = AppTheme.colors.contentMuted,
            )
            AppText(
                text = "Les lignes d'une même attaque s'additionnent ; un sort qui " +
                    "se renforce compte à son palier le plus fort. Une source qui ne " +
                    "porte qu'au contact est comptée en mêlée, les autres à distance.",
                style = AppTheme.typography.bodySmall,
                color = AppTheme.colors.contentMuted,
            )
            // The strategy note appears only when a stat objective is also set: WEIGHTED adds
            // damage to the stat score, and any other strategy shows the priorities-first message.
            if (state.objective.isNotEmpty()) {
                AppText(
                    text = if (state.strategy == ObjectiveStrategy.WEIGHTED) {
                        "La somme des dégâts s'ajoute au score des caractéristiques : " +
                            "un point de dégâts vaut un point de score."
                    } else {
                        "Les priorités de caractéristiques passent d'abord ; leur " +
                            "optimum fixé, la somme des dégâts est maximisée."
                    },
                    style = AppTheme.typography.bodySmall,
                    color = AppTheme.colors.contentMuted,
                )
            }
        }
    }
}
