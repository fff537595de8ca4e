package fr.selsalin.dostuff.domain.model.build

/**
 * The character's gender, with its display label.
 */
enum class Gender(val label: String) {
    MALE("Masculin"),
    FEMALE("Féminin"),
    /**
     * The semicolon closes the entry list so the companion object can follow.
     */
    ;

    companion object {
        /** Where a character starts before anyone has chosen. */
        val default: Gender = MALE
    }
}
