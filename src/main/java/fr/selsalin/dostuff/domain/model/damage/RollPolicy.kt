package fr.selsalin.dostuff.domain.model.damage

/**
 * How the formula engine treats a rolled range: both ends ([RANGE]), only the
 * lower end ([MINIMUM]) or only the upper end ([MAXIMUM]).
 */
enum class RollPolicy {
    /**
     * Declaration order fixes ordinal() and the order of entries.
     */
    RANGE,
    MINIMUM,
    MAXIMUM,
}
