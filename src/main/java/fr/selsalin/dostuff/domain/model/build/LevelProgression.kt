package fr.selsalin.dostuff.domain.model.build

data class LevelProgression(val steps: List<LevelStep>) {

    // Sums each step's gain (in ten-thousandths) over the levels it covers; a step with untilLevel 0 counts once.
    fun valueAt(level: Int): Int {
        // The sum is kept in a Long so that many levels times a large gain cannot overflow Int.
        var total = 0L
        var previous = 0
        for (step in steps) {
            val span = if (step.untilLevel == 0) {
                if (level >= 0) 1 else 0
            } else {
                (minOf(level, step.untilLevel) - maxOf(previous, 0)).coerceAtLeast(0)
            }
            total += span.toLong() * step.gainTenThousandths
            previous = step.untilLevel
        }
        // floorDiv rounds negative totals down, so -15000 gives -2, not -1.
        return Math.floorDiv(total, 10_000L).toInt()
    }
}
