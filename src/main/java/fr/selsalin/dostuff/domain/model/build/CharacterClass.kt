/*
 * Lists the selectable classes, each pairing the game's numeric breed id with a display label, and
 * indexes them by that id for lookup.
 */
package fr.selsalin.dostuff.domain.model.build

/** The selectable classes, with the breed id the game uses for each. */
enum class CharacterClass(val breedId: Int, val label: String) {
    FECA(1, "Féca"),
    OSAMODAS(2, "Osamodas"),
    ENUTROF(3, "Enutrof"),
    SRAM(4, "Sram"),
    XELOR(5, "Xélor"),
    ECAFLIP(6, "Ecaflip"),
    ENIRIPSA(7, "Eniripsa"),
    IOP(8, "Iop"),
    CRA(9, "Crâ"),
    SADIDA(10, "Sadida"),
    SACRIEUR(11, "Sacrieur"),
    PANDAWA(12, "Pandawa"),
    ROUBLARD(13, "Roublard"),
    ZOBAL(14, "Zobal"),
    STEAMER(15, "Steamer"),
    ELIOTROPE(16, "Eliotrope"),
    HUPPERMAGE(17, "Huppermage"),
    OUGINAK(18, "Ouginak"),
    /**
     * Breed ids skip 19, so the ids run from 1 to 18 and then 20.
     */
    FORGELANCE(20, "Forgelance"),
    ;

    companion object {
        /**
         * A lookup of any id not listed, such as 19, returns null.
         */
        val byId = entries.associateBy { it.breedId }
        val default = IOP
    }
}
