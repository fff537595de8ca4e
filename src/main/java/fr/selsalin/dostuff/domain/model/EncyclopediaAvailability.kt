package fr.selsalin.dostuff.domain.model

/**
 * Disponibilité de l'encyclopédie d'équipements synchronisée localement sur l'appareil.
 *
 *  - [Absent] : aucun objet encore synchronisé.
 *  - [Filling] : récolte en cours (progression donnée par [itemsRead] / [itemsExpected]).
 *  - [Ready] : catalogue persisté et disponible.
 */
sealed interface EncyclopediaAvailability {

    /** Aucun objet encore synchronisé. */
    data object Absent : EncyclopediaAvailability

    /**
     * Récolte en cours : [itemsRead] objets déjà lus, sur un total attendu de [itemsExpected]
     * (`null` tant que le volume global n'est pas connu).
     */
    data class Filling(val itemsRead: Int, val itemsExpected: Int?) : EncyclopediaAvailability

    /** Encyclopédie synchronisée. */
    data class Ready(val itemCount: Int, val filledAtEpochMilli: Long) : EncyclopediaAvailability
}
