package fr.selsalin.dostuff.presentation.page.damage

import androidx.compose.runtime.Immutable
import fr.selsalin.dostuff.domain.model.Characteristic
import fr.selsalin.dostuff.domain.model.EffectTemplate
import fr.selsalin.dostuff.domain.model.Element
import fr.selsalin.dostuff.domain.model.EncyclopediaAvailability
import fr.selsalin.dostuff.domain.model.build.BuildDefinition
import fr.selsalin.dostuff.domain.model.build.BuildStats
import fr.selsalin.dostuff.domain.model.damage.SourceKind
import fr.selsalin.dostuff.presentation.mvi.UiState

/**
 * État d'interface de la page Dégâts.
 *
 * @property availability état du catalogue.
 * @property isLoading chargement en cours.
 * @property savedBuilds builds enregistrés proposés au choix.
 * @property buildQuery requête de filtrage de la liste de builds.
 * @property build build courant, ou `null`.
 * @property buildName nom du build courant.
 * @property savedBuildId identifiant du build enregistré ; `null` sinon.
 * @property stats caractéristiques du build, ou `null`.
 * @property sources sources de dégâts analysées.
 * @property order ordre d'affichage des sources.
 * @property view vue d'affichage des sources.
 * @property selectedKey clé de la source sélectionnée, ou `null`.
 * @property isMelee attaque en mêlée ou à distance.
 * @property targetKind type de cible.
 * @property targetValues valeurs des caractéristiques de la cible, par identifiant de la stat.
 * @property targetFlatReduction réduction de dommages fixe de la cible, ou `null`.
 * @property targetIncomingPercent pourcentage de dégâts reçus par la cible, ou `null`.
 * @property characteristics caractéristiques du catalogue.
 * @property characteristicIcons icônes des caractéristiques, par l'identifiant de la stat.
 * @property elementIcons icônes par élément.
 * @property itemIcons icônes des items.
 * @property spellIcons icônes des sorts.
 * @property effectTemplates patrons des effets du catalogue, par identifiant.
 * @property hasSpells le build dispose de sorts.
 * @property errorMessage message de la dernière erreur, ou `null`.
 */
@Immutable
data class DamageUiState(
    val availability: EncyclopediaAvailability = EncyclopediaAvailability.Absent,
    val isLoading: Boolean = false,
    val savedBuilds: List<BuildChoice> = emptyList(),
    val buildQuery: String = "",
    val build: BuildDefinition? = null,
    val buildName: String = "",
    val savedBuildId: String? = null,
    val stats: BuildStats? = null,
    val sources: List<AnalysedSource> = emptyList(),
    val order: SourceOrder = SourceOrder.EXPECTATION,
    val view: SourceView = SourceView.LIST,
    val selectedKey: String? = null,
    val isMelee: Boolean = true,
    val targetKind: TargetKind = TargetKind.NONE,
    val targetValues: Map<Int, Int> = emptyMap(),
    val targetFlatReduction: Int? = null,
    val targetIncomingPercent: Int? = null,
    val characteristics: List<Characteristic> = emptyList(),
    val characteristicIcons: Map<Int, ByteArray> = emptyMap(),
    val elementIcons: Map<Element, ByteArray> = emptyMap(),
    val itemIcons: Map<Int, ByteArray> = emptyMap(),
    val spellIcons: Map<Int, ByteArray> = emptyMap(),
    val effectTemplates: Map<Int, EffectTemplate> = emptyMap(),
    val hasSpells: Boolean = true,
    val errorMessage: String? = null
) : UiState {
    /**
     * Any availability other than Ready, including the default Absent, reads as not ready.
     */
    val isCatalogueReady: Boolean get() = availability is EncyclopediaAvailability.Ready

    /**
     * Both are required: a build whose stats are still null counts as no build.
     */
    val hasBuild: Boolean get() = build != null && stats != null

    // Source sélectionnée, ou la première à défaut.
    val selected: AnalysedSource? get() = sources.firstOrNull { it.key == selectedKey } ?: sources.firstOrNull()

    /**
     * Keeps the order of sources, so the chosen order still applies within one origin; empty when
     * nothing matches.
     */
    fun sourcesOf(origin: SourceOrigin): List<AnalysedSource> = sources.filter { it.origin == origin }

    // Vrai si les sources proviennent de plus d'une origine.
    val hasSeveralRuns: Boolean get() = sources.distinctBy { it.origin }.size > 1

    /**
     * True only for TargetKind.NONE; choosing any target kind, player or not, counts as after
     * mitigation.
     */
    val isBeforeMitigation: Boolean get() = targetKind == TargetKind.NONE

    val isTargetPlayer: Boolean get() = targetKind == TargetKind.PLAYER

    /**
     * Falls back to 0 while stats is null, so callers never get null.
     */
    val actionPoints: Int get() = stats?.let(DamageLabels::actionPointsOf) ?: 0

    /**
     * Only spell sources read spellIcons; every other kind reads itemIcons, so spell and item ids
     * are looked up in separate maps and may share numbers.
     */
    fun iconsOf(entry: AnalysedSource): Map<Int, ByteArray> =
        if (entry.source.kind == SourceKind.SPELL) spellIcons else itemIcons

    /**
     * Null when the iconId is absent from the map that iconsOf picks for this source's kind.
     */
    fun iconOf(entry: AnalysedSource): ByteArray? = iconsOf(entry)[entry.iconId]
}
