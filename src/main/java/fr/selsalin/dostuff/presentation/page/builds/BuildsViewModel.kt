package fr.selsalin.dostuff.presentation.page.builds

import androidx.lifecycle.viewModelScope
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.common.getOrNull
import fr.selsalin.dostuff.domain.model.Characteristic
import fr.selsalin.dostuff.domain.model.Element
import fr.selsalin.dostuff.domain.model.EquipmentSlot
import fr.selsalin.dostuff.domain.model.GameAsset
import fr.selsalin.dostuff.domain.model.GameMasterVisibility
import fr.selsalin.dostuff.domain.model.ItemQuery
import fr.selsalin.dostuff.domain.model.build.BuildDefinition
import fr.selsalin.dostuff.domain.model.build.CharacterClass
import fr.selsalin.dostuff.domain.model.build.SavedBuild
import fr.selsalin.dostuff.domain.model.figure.Figure
import fr.selsalin.dostuff.domain.model.figure.FigureAnimations
import fr.selsalin.dostuff.domain.model.figure.FigureCatalog
import fr.selsalin.dostuff.domain.model.figure.FigureLook
import fr.selsalin.dostuff.domain.usecase.asset.LoadGameAssetUseCase
import fr.selsalin.dostuff.domain.usecase.builds.DeleteSavedBuildUseCase
import fr.selsalin.dostuff.domain.usecase.builds.ExportBuildToDofusBookUseCase
import fr.selsalin.dostuff.domain.usecase.builds.ObserveSavedBuildsUseCase
import fr.selsalin.dostuff.domain.usecase.builds.SaveBuildUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.ListCharacteristicsUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.ListEffectTemplatesUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.ListSetNamesUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.SearchEquipmentUseCase
import fr.selsalin.dostuff.domain.usecase.figure.ComposeFigureLookUseCase
import fr.selsalin.dostuff.domain.usecase.figure.LoadFigureCatalogUseCase
import fr.selsalin.dostuff.domain.usecase.figure.LoadFigureUseCase
import fr.selsalin.dostuff.presentation.error.DomainErrorText
import fr.selsalin.dostuff.presentation.mvi.MviViewModel
import fr.selsalin.dostuff.presentation.navigation.BuildHandoff
import fr.selsalin.dostuff.presentation.navigation.Destination
import fr.selsalin.dostuff.presentation.navigation.HandoffSlot
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * État + logique de la page **Builds** : la liste des builds enregistrés, avec suppression,
 * duplication, export DofusBook, envoi vers la calculatrice et ouverture dans l'éditeur.
 *
 * Les ressources de jeu (objets, icônes, vocabulaire de rendu, figures) sont chargées à partir
 * de la liste des builds, à chaque fois qu'elle change.
 */
class BuildsViewModel(
    private val observeSavedBuilds: ObserveSavedBuildsUseCase,
    private val deleteSavedBuild: DeleteSavedBuildUseCase,
    private val saveBuild: SaveBuildUseCase,
    private val searchEquipment: SearchEquipmentUseCase,
    private val loadAsset: LoadGameAssetUseCase,
    private val listCharacteristics: ListCharacteristicsUseCase,
    private val listEffectTemplates: ListEffectTemplatesUseCase,
    private val listSetNames: ListSetNamesUseCase,
    private val loadFigureCatalog: LoadFigureCatalogUseCase,
    private val composeFigureLook: ComposeFigureLookUseCase,
    private val loadFigure: LoadFigureUseCase,
    private val exportToDofusBook: ExportBuildToDofusBookUseCase,
    private val handoff: BuildHandoff,
) : MviViewModel<BuildsUiState, BuildsAction>(BuildsUiState()) {

    /**
     * Makes start() a no-op after the first call, so the builds flow is never collected twice.
     */
    private var started = false
    private val figureCache = mutableMapOf<FigureLook, Figure>()

    init {
        start()
    }

    /**
     * Charge les icônes de slot et les portraits de classe, puis le catalogue de figures, et
     * suit ensuite la liste des builds enregistrés.
     */
    private fun start() {
        if (started) return
        started = true
        // Slot icons, portraits and the catalogue are awaited before collecting, so the list only
        // appears once they are done. The catalogue is read once: if it fails, figures stay empty
        // for the life of the ViewModel.
        viewModelScope.launch {
            loadSlotIcons()
            loadClassPortraits()
            val catalog = loadFigureCatalog().getOrNull()
            observeSavedBuilds().collect { builds ->
                updateState { it.copy(builds = builds, isLoaded = true) }
                // Must run before loadFigures, which reads itemsById from the state to compose
                // each look. Since collect suspends, the next list is handled only after all three
                // loads finish.
                loadItemArtwork(builds)
                loadFigures(builds, catalog)
                // Runs again on every new list.
                loadLexicon()
            }
        }
    }

    override fun onAction(action: BuildsAction) {
        when (action) {
            is BuildsAction.Open -> emitEffect(BuildsEffect.Navigate(Destination.STUFF, action.id))
            // The Stuff page keeps its last build, so an empty one is handed over first.
            BuildsAction.CreateBuild -> {
                handoff.leave(HandoffSlot.TO_STUFF, BuildDefinition())
                emitEffect(BuildsEffect.Navigate(Destination.STUFF))
            }
            is BuildsAction.SendToCalculator -> sendToCalculator(action.id)
            is BuildsAction.ExportToDofusBook -> exportToDofusBook(action.id)
            is BuildsAction.Delete -> delete(action.id)
            is BuildsAction.Duplicate -> duplicate(action.id)
            BuildsAction.DismissError -> updateState { it.copy(errorMessage = null) }
        }
    }

    /** Supprime le build. L'abonnement aux builds enverra la nouvelle liste à la page. */
    private fun delete(id: String) {
        viewModelScope.launch {
            val outcome = deleteSavedBuild(id)
            // On success the state is left alone; the observed flow publishes the list without the
            // deleted build.
            if (outcome is Outcome.Failure) {
                updateState { it.copy(errorMessage = DomainErrorText.of(outcome.error)) }
            }
        }
    }

    private fun sendToCalculator(id: String) {
        val state = state.value
        // An id missing from the current list does nothing: no handoff, no navigation.
        val build = state.builds.find { it.id == id } ?: return
        handoff.leave(HandoffSlot.TO_CALCULATOR, build.toDefinition(state.itemsById))
        emitEffect(BuildsEffect.Navigate(Destination.CALCULATOR))
    }

    /** Construit l'export DofusBook du build et demande l'ouverture de son URL. */
    private fun exportToDofusBook(id: String) {
        val state = state.value
        val build = state.builds.find { it.id == id } ?: return
        val request = exportToDofusBook(build.toDefinition(state.itemsById), state.effectTemplates)
        emitEffect(BuildsEffect.OpenUrl(request.url))
    }

    /** Enregistre une copie du build ; la collection, elle, s'en charge toute seule. */
    private fun duplicate(id: String) {
        viewModelScope.launch {
            // Names are taken from the list in state, so the copy's name avoids every name shown
            // at that moment.
            val builds = state.value.builds
            val source = builds.find { it.id == id } ?: return@launch
            val now = System.currentTimeMillis()
            val outcome = saveBuild(
                source.copy(
                    id = UUID.randomUUID().toString(),
                    name = SavedBuild.copyNameFor(
                        source = source.name,
                        taken = builds.map { it.name }.toSet(),
                    ),
                    savedAtEpochMilli = now,
                )
            )
            if (outcome is Outcome.Failure) {
                updateState { it.copy(errorMessage = DomainErrorText.of(outcome.error)) }
            }
        }
    }

    /**
     * Résout les objets référencés par les builds et pas encore connus, puis charge leurs icônes
     * par paquets, en publiant chaque paquet dès qu'il est prêt.
     */
    internal suspend fun loadItemArtwork(builds: List<SavedBuild>) {
        // Items already in itemsById are skipped. If all are known, the search does not run, but
        // missing icons are still loaded.
        val wanted = builds.flatMap { it.referencedItemIds }.toSet()
        val unknown = wanted.filterNot { it in state.value.itemsById }
        if (unknown.isNotEmpty()) {
            // The whole catalogue, including game-master items, is fetched and then filtered. On
            // failure nothing is added, and the unknown ids are retried on the next list.
            val catalogue = searchEquipment(ItemQuery(gameMasterItems = GameMasterVisibility.INCLUDED))
                .getOrNull() ?: return
            // Filtered on wanted, not unknown, so already-known items found again are overwritten by
            // the merge.
            val resolved = catalogue.filter { it.id in wanted }.associateBy { it.id }
            updateState { it.copy(itemsById = it.itemsById + resolved) }
        }

        // Icône de chaque objet et de chaque rune de transcendance.
        val iconIds = (wanted.mapNotNull { state.value.itemsById[it]?.iconId } +
            builds.flatMap { it.transcendences.values.map { tr -> tr.iconId } })
            .distinct().filterNot { it in state.value.itemIcons }
        // One state update per chunk, so icons show up progressively. For example, 200 icons give
        // updates of 96, 96 and 8.
        iconIds.chunked(ICON_CHUNK).forEach { chunk ->
            val icons = chunk.mapNotNull { iconId ->
                loadAsset(GameAsset.item(iconId)).getOrNull()?.let { iconId to it }
            }
            // An icon that fails is just left out and is tried again on a later list.
            if (icons.isNotEmpty()) updateState { it.copy(itemIcons = it.itemIcons + icons) }
        }
    }

    /**
     * Compose la figure de chaque build et charge celles qui manquent. Le cache n'est jamais
     * vidé : une figure déjà chargée sert pour toute la vie du ViewModel.
     */
    internal suspend fun loadFigures(
        builds: List<SavedBuild>,
        catalog: FigureCatalog?,
    ) {
        if (catalog == null) return
        val itemsById = state.value.itemsById
        val looks = builds.mapNotNull { build ->
            composeFigureLook(build.toDefinition(itemsById), catalog)?.let { build.id to it }
        }
        // A look shared by several builds is loaded once. A failed load is not cached, so it is
        // retried on the next list.
        for (look in looks.map { it.second }.distinct().filterNot { it in figureCache }) {
            loadFigure(look, FigureAnimations.idleOf(look)).getOrNull()?.let { figureCache[look] = it }
        }
        // The map is rebuilt, not merged: deleted builds drop out, and builds with no look or no
        // loaded figure are absent.
        updateState {
            it.copy(figures = looks.mapNotNull { (id, look) -> figureCache[look]?.let { f -> id to f } }.toMap())
        }
    }

    /** Le vocabulaire de rendu : ce qu'est un nom, d'où vient une icône, et à quoi s'accorde un effet. */
    internal suspend fun loadLexicon() {
        listCharacteristics(false).getOrNull()?.let { characteristics ->
            updateState { it.copy(characteristics = characteristics) }
            // Only characteristics that have an icon are loaded.
            loadCharacteristicIcons(characteristics.filter { it.hasIcon })
        }
        loadElementIcons()
        listEffectTemplates().getOrNull()?.let { templates -> updateState { it.copy(effectTemplates = templates) } }
        listSetNames().getOrNull()?.let { names -> updateState { it.copy(setNames = names) } }
    }

    private suspend fun loadCharacteristicIcons(characteristics: List<Characteristic>) {
        characteristics.chunked(ICON_CHUNK).forEach { chunk ->
            val icons = chunk.mapNotNull { c ->
                loadAsset(GameAsset.characteristic(c.asset)).getOrNull()?.let { c.id to it }
            }
            if (icons.isNotEmpty()) updateState { it.copy(characteristicIcons = it.characteristicIcons + icons) }
        }
    }

    private suspend fun loadElementIcons() {
        val icons = ELEMENT_ASSETS.mapNotNull { (element, asset) ->
            loadAsset(GameAsset.characteristic(asset)).getOrNull()?.let { element to it }
        }
        if (icons.isNotEmpty()) updateState { it.copy(elementIcons = it.elementIcons + icons) }
    }

    private suspend fun loadSlotIcons() {
        val icons = SLOT_ASSETS.mapNotNull { (slot, key) ->
            loadAsset(GameAsset.ui(key)).getOrNull()?.let { slot to it }
        }.toMap()
        // Replaces slotIcons instead of merging. If every load fails, the state keeps its previous
        // value.
        if (icons.isNotEmpty()) updateState { it.copy(slotIcons = icons) }
    }

    /** Charge la tête de chaque classe, en version masculine puis féminine. */
    private suspend fun loadClassPortraits() {
        // Keyed by breedId. A class whose head fails to load is simply missing from the map.
        val male = CharacterClass.entries.mapNotNull { c ->
            loadAsset(GameAsset.classHead(c.breedId, false)).getOrNull()?.let { c.breedId to it }
        }.toMap()
        val female = CharacterClass.entries.mapNotNull { c ->
            loadAsset(GameAsset.classHead(c.breedId, true)).getOrNull()?.let { c.breedId to it }
        }.toMap()
        // Written even when both maps are empty.
        updateState { it.copy(classIcons = male, femaleClassIcons = female) }
    }

    private companion object {
        /** Nombre d'icônes chargées avant chaque mise à jour de l'état. */
        const val ICON_CHUNK = 96

        /** Icône de caractéristique associée à chaque élément. */
        val ELEMENT_ASSETS = mapOf(
            Element.NEUTRAL to "tx_neutral",
            Element.EARTH to "tx_strength",
            Element.FIRE to "tx_intelligence",
            Element.WATER to "tx_chance",
            Element.AIR to "tx_agility",
        )

        /** Icône d'interface de chaque slot d'équipement. */
        val SLOT_ASSETS = mapOf(
            EquipmentSlot.AMULET to "amulet",
            EquipmentSlot.WEAPON to "weapon",
            EquipmentSlot.RING to "ringInclined",
            EquipmentSlot.BELT to "belt",
            EquipmentSlot.BOOTS to "starBoot",
            EquipmentSlot.HAT to "helmet",
            EquipmentSlot.CAPE to "cape",
            EquipmentSlot.SHIELD to "starShield",
            EquipmentSlot.PET to "familiar",
            EquipmentSlot.DOFUS to "dofus",
        )
    }
}
