package fr.selsalin.dostuff.presentation.page.stuff

import androidx.lifecycle.viewModelScope
import fr.selsalin.dostuff.domain.common.getOrNull
import fr.selsalin.dostuff.domain.model.Element
import fr.selsalin.dostuff.domain.model.GameAsset
import fr.selsalin.dostuff.domain.usecase.asset.LoadGameAssetUseCase
import fr.selsalin.dostuff.domain.usecase.build.ComputeBuildStatsUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.ListCharacteristicsUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.ListEffectTemplatesUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.ListSetNamesUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.LoadEncyclopediaFacetsUseCase
import fr.selsalin.dostuff.domain.usecase.figure.LoadFigureCatalogUseCase
import fr.selsalin.dostuff.presentation.mvi.MviViewModel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class StuffViewModel(
    private val listCharacteristics: ListCharacteristicsUseCase,
    private val listEffectTemplates: ListEffectTemplatesUseCase,
    private val listSetNames: ListSetNamesUseCase,
    private val loadFacets: LoadEncyclopediaFacetsUseCase,
    private val loadAsset: LoadGameAssetUseCase,
    private val computeStats: ComputeBuildStatsUseCase,
    private val loadFigureCatalog: LoadFigureCatalogUseCase,
) : MviViewModel<StuffUiState, StuffAction, StuffEffect>(StuffUiState()) {

    /**
     * Loads the figure catalogue, then reacts every time the figure look
     * derived from the state changes.
     */
    private fun followFigureLook() {
        viewModelScope.launch {
            // If the catalogue fails to load, the coroutine ends and the figure look is never
            // followed, with no retry.
            val catalog = loadFigureCatalog().getOrNull() ?: return@launch
            state
                .map { current ->
                    val palette = catalog.figurePaletteOrDefault()
                    val spec = SilhouetteSpec(
                        sex = current.sex,
                        fillRef = palette.fill.ref,
                        outlineRef = palette.line.ref,
                        proportions = current.proportions,
                    )
                    spec to palette
                }
                .distinctUntilChanged()
                .collect { (spec, palette) ->
                    // Only re-render when the stored spec for this render key differs.
                    if (renderedSpecByRenderKey[spec.sex.renderKey] != spec) {
                        renderSilhouette(spec, warmId = spec.sex.renderKey)
                    }
                    // The style is applied on every distinct emission, even when the render was
                    // skipped.
                    applyFigureStyle(palette)
                }
        }
    }

    /** Loads the catalogue-backed data: characteristics, icons, facets, effect templates and set names. */
    internal fun onCatalogueReady() {
        viewModelScope.launch {
            // A failed characteristics load skips only its icons; the later loads still run.
            listCharacteristics(forceRefresh = false).getOrNull()?.let { list ->
                updateState { it.copy(characteristics = list) }
                loadCharacteristicIcons(list.filter { it.hasIcon })
            }
            loadSlotIcons()
            loadElementIcons()
            loadFacets().getOrNull()?.let { facets -> updateState { it.copy(slotTypes = facets.slotTypes) } }
            listEffectTemplates().getOrNull()?.let { list ->
                updateState {
                    it.copy(
                        stats = computeStats(it.build, it.sets, list, it.progressions),
                        effectTemplates = list,
                    )
                }
            }
            listSetNames().getOrNull()?.let { names -> updateState { it.copy(setNames = names) } }
        }
    }

    /**
     * Loads the glyph of every element in [ELEMENT_ASSETS] and stores the ones
     * that could be loaded in the state.
     */
    private suspend fun loadElementIcons() {
        val loaded = buildList {
            for ((element, asset) in ELEMENT_ASSETS) {
                loadAsset(GameAsset.characteristic(asset)).getOrNull()?.let { add(element to it) }
            }
        }
        // Skips the state update when every glyph failed.
        if (loaded.isNotEmpty()) {
            // Merging keeps icons already stored, including any for elements whose load failed
            // this time.
            updateState { it.copy(elementIcons = it.elementIcons + loaded) }
        }
    }

    private companion object {
        /** Glyph asset name of each [Element]. */
        val ELEMENT_ASSETS: Map<Element, String> = mapOf(
            Element.FEU to "puissance_feu",
            Element.TERRE to "puissance_terre",
            Element.AIR to "puissance_air",
            Element.EAU to "puissance_eau",
            Element.NEUTRE to "puissance_neutre",
        )
    }
}
