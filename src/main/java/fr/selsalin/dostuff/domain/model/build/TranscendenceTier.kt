package fr.selsalin.dostuff.domain.model.build

/** The quality of a rune. Heavier runes grant more but hit the weight cap sooner. */
enum class TranscendenceTier(val costHundredths: Int) {
    /**
     * Hundredths added to the weight check in blockOn. Against its 10100 cap, RATA alone leaves
     * 2100.
     */
    TA(4000),
    PATA(6000),
    RATA(8000),
}
