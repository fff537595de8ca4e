package fr.selsalin.dostuff.domain.usecase.prices

import fr.selsalin.dostuff.domain.model.EffectTemplate
import fr.selsalin.dostuff.domain.model.build.ForgeWeights
import fr.selsalin.dostuff.domain.model.prices.EquipmentMarket
import fr.selsalin.dostuff.domain.model.prices.Offer
import java.math.BigInteger
import kotlin.math.abs

/**
 * Compares equipment offers that have a positive price:
 *  - the price window (cheapest ↔ priciest),
 *  - the number of such offers,
 *  - the best **value** — not raw stats but stats-per-kama, via the forge weights
 *    ([ForgeWeights]): weight = Σ value × weight (removal effects count negative),
 *    ranked by weight / price, ties going to the cheaper offer.
 *
 * The template map ([effectId] → characteristic, removal flag) resolves each stat.
 */
class CompareEquipmentOffersUseCase {

    operator fun invoke(offers: List<Offer>, templates: Map<Int, EffectTemplate>): EquipmentMarket {
        // Non-positive prices are dropped before everything below, so min, max and count ignore
        // them too. With no live offers, both prices are null and there is no best offer.
        val live = offers.filter { it.unitPrice > 0 }
        var best: Offer? = null
        var bestScore = 0L
        for (o in live) {
            val score = o.stats.sumOf { s ->
                val t = templates[s.effectId] ?: return@sumOf 0L
                val w = ForgeWeights.of(t.characteristicId) ?: return@sumOf 0L
                (if (t.isRemoval) -abs(s.value.toLong()) else s.value.toLong()) * w
            }
            if (score <= 0) continue // offers without a positive weighted total are never the best value
            val bp = best
            val better = when {
                bp == null -> true
                else -> {
                    // cross-multiplied to compare score/price ratios without division or overflow
                    val lhs = BigInteger.valueOf(score) * BigInteger.valueOf(bp.unitPrice)
                    val rhs = BigInteger.valueOf(bestScore) * BigInteger.valueOf(o.unitPrice)
                    // E.g. score 30 at 10 kamas vs best 50 at 20: 600 > 500, so 3 per kama beats
                    // 2.5. Equal ratio and equal price keep the earlier offer.
                    lhs > rhs || (lhs == rhs && o.unitPrice < bp.unitPrice)
                }
            }
            if (better) { best = o; bestScore = score }
        }
        return EquipmentMarket(
            minimum = live.minOfOrNull { it.unitPrice },
            maximum = live.maxOfOrNull { it.unitPrice },
            count = live.size,
            bestValue = best,
            bestWeightHundredths = best?.let { bestScore },
        )
    }
}
