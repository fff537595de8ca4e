package fr.selsalin.dostuff.presentation.page.craft

import androidx.compose.runtime.Immutable
import fr.selsalin.dostuff.domain.model.EncyclopediaAvailability
import fr.selsalin.dostuff.domain.model.EquipmentItem
import fr.selsalin.dostuff.domain.model.build.SavedBuild
import fr.selsalin.dostuff.domain.model.craft.CraftIngredient
import fr.selsalin.dostuff.domain.model.craft.CraftJob
import fr.selsalin.dostuff.domain.model.craft.CraftPlan
import fr.selsalin.dostuff.domain.model.craft.CraftPriceEstimate
import fr.selsalin.dostuff.domain.model.craft.CraftPriceSource
import fr.selsalin.dostuff.domain.model.prices.GameServer
import fr.selsalin.dostuff.presentation.mvi.UiState

/**
 * État de la page « Craft » (planificateur de craft).
 *
 * Deux volets : la liste des builds enregistrés (choix d'un build) et, une fois un
 * build sélectionné, son plan de craft avec l'estimation du prix des ingrédients.
 */
@Immutable
data class CraftUiState(
    /** Disponibilité du référentiel d'objets (catalogue). */
    private val availability: EncyclopediaAvailability = EncyclopediaAvailability.Absent,

    /* ── Liste des builds enregistrés ──────────────────────────────────────── */
    val builds: List<SavedBuild> = emptyList(),
    private val isLoaded: Boolean = false,
    /** Identifiant du build sélectionné ; null = aucun. */
    val selectedBuildId: String? = null,

    /* ── Liste ────────────────────────────────────────────────────────────── */
    val buildQuery: String = "",

    /* ── Plan de craft (build sélectionné) ────────────────────────────────── */
    val hasRecipeCatalogue: Boolean = true,
    val items: List<EquipmentItem> = emptyList(),
    /** Identifiants des objets retenus. */
    val retainedItemIds: Set<Int> = emptySet(),
    val plan: CraftPlan? = null,

    /** Métiers indexés par leur identifiant. */
    val jobsById: Map<Int, CraftJob> = emptyMap(),

    val order: CraftIngredientOrder = CraftIngredientOrder.QUANTITY,
    val priceSource: CraftPriceSource = CraftPriceSource.AVERAGE,
    val staleDays: Int? = 1,

    /** Serveur choisi pour les prix ; null = aucun. */
    val server: GameServer? = null,

    val canCapture: Boolean = true,
    val isPricing: Boolean = false,
    /** Identifiants des objets suivis. */
    val followedIds: Set<Int> = emptySet(),

    val pricing: CraftPriceEstimate = CraftPriceEstimate(emptyList()),

    // ── Miniatures ───────────────────────────────────────────────────────────
    val icons: Map<Int, ByteArray> = emptyMap(),
    val jobIcons: Map<Int, ByteArray> = emptyMap(),

    val errorMessage: String? = null,
) : UiState {

    /**
     * Any availability other than Ready, including the default Absent, counts as not ready.
     */
    val isCatalogueReady: Boolean get() =
        availability is EncyclopediaAvailability.Ready
    /**
     * isLoaded is checked so that the default empty list shown before the first load is not taken
     * for "no saved builds".
     */
    val isEmpty: Boolean get() = isLoaded && builds.isEmpty()
    /**
     * Null when nothing is selected or when the selected id is no longer in builds; if ids repeat,
     * the first match wins.
     */
    val selectedBuild: SavedBuild? get() = builds.firstOrNull { it.id == selectedBuildId }

    /** Ingrédients du plan déjà ordonnés selon le tri courant. */
    val sortedIngredients: List<CraftIngredient> get() = when (order) {
        // QUANTITY keeps the plan's own ingredient order with no sorting here; with no plan both
        // branches give an empty list.
        CraftIngredientOrder.QUANTITY -> plan?.ingredients.orEmpty()
        // This getter has no cache, so ingredientsByLevel() runs again on every read.
        CraftIngredientOrder.LEVEL -> plan?.ingredientsByLevel().orEmpty()
    }
}
