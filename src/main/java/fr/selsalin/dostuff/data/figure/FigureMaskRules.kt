/*
 * Turns a figure's skin list and body into the set of symbol names to hide. For each skin after
 * the first two, one rule is picked from rulesBySkin by a fallback chain. Each of that rule's slot
 * and mask pairs is then expanded into prefixed symbol names, all gathered into one shared set.
 */
package fr.selsalin.dostuff.data.figure

import fr.selsalin.dostuff.data.figure.dto.FigureBodyDto
import fr.selsalin.dostuff.data.figure.dto.FigureSlotRuleDto

/**
 * Centralise la logique complexe des "Figure Masks".
 * Contient le mapping des ID et le calcul des symboles à masquer.
 */
object FigureMaskRules {

    private val slotNames = mapOf(
        0 to "Bandeau_", 1 to "BandeauB_", 2 to "Barbe_", 3 to "Chapeau_",
        4 to "ChapeauB_", 5 to "cheveux_", 6 to "Custo_", 7 to "Oreille_d_",
        8 to "Oreille_g_", 9 to "Oreille_", 10 to "Oreille_b_", 11 to "Masque_",
        12 to "MasqueB_", 13 to "NatteHaute_", 14 to "Patte_d_", 15 to "Patte_g_",
        16 to "Natte_", 17 to "NatteB_", 18 to "Patte_0", 19 to "Natte_Basse_",
        20 to "Frange_", 21 to "Tete_OL_"
    )

    /**
     * Calcule la liste des symboles à masquer selon le contexte du figurant.
     */
    fun hiddenSymbols(
        skins: List<Int>,
        body: FigureBodyDto?,
        rulesBySkin: Map<String, List<FigureSlotRuleDto>>
    ): Set<String> {
        // With fewer than three skins there is nothing after the face at index 1 to carry rules,
        // so nothing is hidden; a missing body also gives an empty set.
        if (skins.size <= 2 || body == null) return emptySet()

        val face = skins[1]
        // Tried in order from most specific: the face, then breed and gender combined (breed 3
        // with gender 1 gives key 7), then breed alone, then the type-0 default.
        val lookupChain = listOf(
            3 to face,
            2 to (2 * body.breed + body.gender),
            1 to body.breed,
            0 to 0,
        )

        return buildSet {
            for (skin in skins.drop(2)) {
                val entries = rulesBySkin[skin.toString()] ?: continue
                val rule = lookupChain.firstNotNullOfOrNull { (type, key) ->
                    entries.firstOrNull { it.ruleType == type && it.ruleInfo == key }
                } ?: continue
                
                rule.rules.forEach { r ->
                    accumulateFigureMask(r[0], r[1], this)
                }
            }
        }
    }

    private fun accumulateFigureMask(slot: Int, maskId: Int, out: MutableSet<String>) {
        val prefix = slotNames[slot] ?: return
        val hideAll = (maskId and 1) == 0
        for (i in 0..4) {
            // A clear bit 0 hides all five indexes; otherwise a clear bit i+1 hides index i, and
            // indexes 3 and 4 render as 5 and 6, so maskId 5 hides 0, 2, 5 and 6.
            if (hideAll || (maskId and (1 shl (i + 1))) == 0) {
                val renderIndex = if (i > 2) i + 2 else i
                out += prefix + renderIndex
            }
        }
    }
}
