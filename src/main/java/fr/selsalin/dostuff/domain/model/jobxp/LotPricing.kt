/*
 * Computes the lowest cost of buying at least a given quantity from lot prices for sizes 1, 10,
 * 100 and 1000, or unit price times quantity when no lot has a positive price. Bulk buying uses
 * the lot with the lowest price per unit, and dynamic programming covers what is left.
 */
package fr.selsalin.dostuff.domain.model.jobxp

object LotPricing {
    private data class Lot(val size: Int, val price: Long)

    private val SIZES = listOf(1, 10, 100, 1000)

    /** null si aucun lot ni prix unitaire n'est connu. */
    fun cheapestFor(quantity: Long, lots: List<Long>?, unitPrice: Long?): Long? {
        if (quantity <= 0) return 0L
        val available = available(lots)
        if (available.isEmpty()) return unitPrice?.let { it * quantity }
        return cheapest(quantity, available)
    }

    private fun available(lots: List<Long>?): List<Lot> {
        if (lots == null) return emptyList()
        // Prices line up with SIZES by index, and a missing or non-positive entry drops that size,
        // e.g. [0, 90] gives only a 10-lot at 90.
        return SIZES.indices.mapNotNull { i ->
            val price = lots.getOrNull(i) ?: 0L
            if (price > 0) Lot(SIZES[i], price) else null
        }
    }

    private fun cheapest(quantity: Long, available: List<Lot>): Long {
        // minBy keeps the first of equal ratios, so ties go to the smaller size.
        val best = available.minBy { it.price.toDouble() / it.size }
        val bulk = (quantity / best.size) * best.price
        // For example, 25 units with a best 10-lot at 80 gives bulk 160 and remainder 5. The
        // remainder is below best.size, so it is at most 999.
        val remainder = (quantity - (quantity / best.size) * best.size).toInt()
        if (remainder == 0) return bulk
        return bulk + coverAtLeast(remainder, available)
    }

    /** Coût minimal pour couvrir au moins [amount] unités, par programmation dynamique (un lot plus grand peut revenir moins cher). */
    private fun coverAtLeast(amount: Int, available: List<Lot>): Long {
        val dp = LongArray(amount + 1) { Long.MAX_VALUE }
        dp[0] = 0
        for (need in 1..amount) {
            for (lot in available) {
                // Clamping to 0 lets a lot bigger than the need still cover it, e.g. need 5 with a
                // 10-lot reads dp[0].
                val prev = (need - lot.size).coerceAtLeast(0)
                val rest = dp[prev]
                if (rest != Long.MAX_VALUE && rest + lot.price < dp[need]) dp[need] = rest + lot.price
            }
        }
        return dp[amount]
    }
}
