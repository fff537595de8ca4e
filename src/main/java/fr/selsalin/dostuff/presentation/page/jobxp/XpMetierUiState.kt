package fr.selsalin.dostuff.presentation.page.jobxp

import androidx.compose.runtime.Immutable
import fr.selsalin.dostuff.domain.model.jobxp.LevelingPlan
import fr.selsalin.dostuff.domain.model.jobxp.PlanObjective
import fr.selsalin.dostuff.domain.model.jobxp.Profession
import fr.selsalin.dostuff.domain.model.jobxp.XpItem
import fr.selsalin.dostuff.presentation.mvi.UiState

/**
 * État de l'ensemble de l'IHM de la planification d'XP métier (MVI).
 *
 * Réunit les métiers disponibles, les réglages de l'utilisateur, le plan
 * calculé et les ressources graphiques (icônes) dont la vue a besoin.
 * [Immutable] indique à Compose que cet objet n'est jamais muté en place.
 */
@Immutable
data class XpMetierUiState(
    // --- Catalogue ---
    /** Vrai une fois les données chargées. */
    val isLoaded: Boolean = false,

    /** Métiers disponibles. */
    val professions: List<Profession> = emptyList(),

    /** Texte saisi dans la barre de recherche des métiers. */
    val professionQuery: String = "",

    /** Identifiant du métier sélectionné, ou `null` si aucun. */
    val selectedJobId: Int? = null,

    // --- Curseurs de paramétrage ---
    /** Niveau du métier actuellement obtenu. */
    val currentLevel: Int = 0,

    /** XP déjà amassée dans le niveau en cours. */
    val currentXp: Int = 0,

    /** Niveau métier que l'utilisateur vise comme objectif final. */
    val targetLevel: Int = 200,

    // --- Préférences de calcul ---
    /** Objectif d'optimisation choisi. */
    val objective: PlanObjective = PlanObjective.BALANCED,

    /** Prend en compte les prix dans les calculs. */
    val usePrices: Boolean = true,

    /** Ne retient que les données jugées fiables. */
    val reliableOnly: Boolean = false,

    /** Budget en pods, ou `null` si libre. */
    val podBudget: Int? = null,

    /** Plafond de quantité par ressource, ou `null`. */
    val maxPerResource: Int? = null,

    /** Ancienneté de capture en jours, ou `null`. */
    val captureStaleDays: Int? = null,

    /** Vrai quand le plan est verrouillé. */
    val planLocked: Boolean = false,

    /** Niveau réel du métier observé en jeu, ou `null`. */
    val liveLevel: Int? = null,

    // --- État applicatif ---
    /** Vrai si un serveur est paramétré. */
    val hasServer: Boolean = false,

    /** Vrai si une capture est possible. */
    val canCapture: Boolean = true,

    /** Identifiants suivis. */
    val followedIds: Set<Int> = emptySet(),

    // --- Résultat et ressources ---
    /** Plan calculé pour les réglages courants, ou `null`. */
    val plan: LevelingPlan? = null,

    /** Objets indexés par identifiant. */
    val itemsById: Map<Int, XpItem> = emptyMap(),

    /** Données des icônes d'objets, indexées par identifiant d'icône. */
    val icons: Map<Int, ByteArray> = emptyMap(),

    /** Données des icônes de métiers. */
    val jobIcons: Map<Int, ByteArray> = emptyMap(),

    /** Message d'erreur à afficher, ou `null`. */
    val errorMessage: String? = null
) : UiState {
    /** Métier actuellement sélectionné, dérivé de [professions] et [selectedJobId]. */
    val selectedProfession: Profession?
        get() = professions.firstOrNull { it.id == selectedJobId }

    /** Niveau métier maximal (borne haute de l'échelle). */
    val maximumLevel: Int get() = 200

    /** Données de l'icône d'un objet, ou `null` si l'objet est inconnu. */
    fun iconOf(itemId: Int): ByteArray? = itemsById[itemId]?.let { icons[it.iconId] }
}
