package fr.selsalin.dostuff.domain.model.damage

import fr.selsalin.dostuff.domain.model.Element

/**
 * The characteristic and the flat/percent effect identifiers tied to one element.
 *
 * @property characteristicId The characteristic tied to that element.
 * @property flatDamageId The effect id of that element's flat-damage bonus.
 * @property flatResistanceId The effect id of that element's flat-resistance bonus.
 * @property percentResistanceId The effect id of that element's percent-resistance
 *   bonus.
 */
internal data class ElementalStatistics(
    val characteristicId: Int,
    val flatDamageId: Int,
    val flatResistanceId: Int,
    val percentResistanceId: Int,
) {
    internal companion object {
        /**
         * getValue throws NoSuchElementException for an element missing here, so every Element
         * needs a row. NEUTRAL and EARTH share characteristic 10.
         */
        private val ByElement: Map<Element, ElementalStatistics> =
            mapOf(
                Element.NEUTRAL to ElementalStatistics(10, 92, 58, 37),
                Element.EARTH to ElementalStatistics(10, 88, 54, 33),
                Element.FIRE to ElementalStatistics(15, 89, 55, 34),
                Element.WATER to ElementalStatistics(13, 90, 56, 35),
                Element.AIR to ElementalStatistics(14, 91, 57, 36),
            )

        /** The statistics of one element. */
        fun of(element: Element): ElementalStatistics = ByElement.getValue(element)
    }
}
