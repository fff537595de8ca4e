package fr.selsalin.dostuff.domain.model

/** Visibilité des contenus réservés aux MJ. */
enum class GameMasterVisibility {
    /**
     * GM-reserved content is excluded.
     */
    HIDDEN,

    /**
     * GM-reserved content is shown alongside the rest.
     */
    INCLUDED,

    /**
     * Only GM-reserved content is shown.
     */
    ONLY,
}
