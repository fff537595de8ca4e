package fr.selsalin.dostuff.data.optimize

import fr.selsalin.dostuff.domain.model.optimize.SubsolverActivity

/**
 * A tally of what each configuration contributed to a portfolio run, read
 * from the lines the engine prints as it searches.
 *
 * Everything here is a count of lines: the engine names the configuration
 * that found each incumbent or tightened the bound.
 */
class PortfolioLog {

    private val lanes = LinkedHashMap<String, Lane>()
    private var firstSolutionBy: String? = null
    private var bestSolutionBy: String? = null
    private var best: Long? = null
    private var bound: Long? = null

    /** Searching output follows the first of these two markers. */
    private var searching = false

    /** Read every line of [message]. */
    @Synchronized
    fun accept(message: String) {
        message.lineSequence().forEach(::acceptLine)
    }

    /** Each configuration's tally, most contributions first, then by name. */
    @Synchronized
    fun snapshot(): List<SubsolverActivity> = lanes.values
        .map {
            SubsolverActivity(
                it.name,
                it.solutions,
                it.bounds,
                it.isDone,
                it.name == firstSolutionBy,
                it.name == bestSolutionBy,
            )
        }
        .sortedWith(compareByDescending<SubsolverActivity> { it.contributions }.thenBy { it.name })

    /** The latest incumbent value reported. */
    @Synchronized
    fun getBestValue(): Long? = best

    /** The latest upper end of the reported bracket. */
    @Synchronized
    fun getUpperBound(): Long? = bound

    private fun acceptLine(raw: String) {
        // Leading spaces would defeat the anchored markers and patterns.
        val line = raw.trim()
        // The portfolio's own chatter, written through the same callback.
        if (line.startsWith("Starting search")) { searching = true; return }
        // "#Model" also starts with "#", so both markers must be tested before the filter below,
        // or the model summary would be tallied as search output.
        if (line.startsWith("#Model")) return
        if (!searching || !line.startsWith("#")) return

        DONE.find(line)?.let { m -> lane(m.groupValues[1]).isDone = true; return }

        val progress = PROGRESS.find(line) ?: return
        val kind = progress.groupValues[1]
        val name = progress.groupValues[5]
        // A progress line with no configuration name changes nothing, not even the best value or
        // the bound.
        if (name.isEmpty()) return

        // From "best:-927 next:[-2018,-1651]", best becomes -927 and bound -1651; an "inf" or
        // unreadable figure keeps the previous value.
        numberOf(progress.groupValues[2])?.let { best = it }
        numberOf(progress.groupValues[4])?.let { bound = it }

        val lane = lane(name)
        // Only "#Bound" lines count as bounds; every numbered line counts as a solution.
        if (kind == "Bound") {
            lane.bounds += 1
        } else {
            lane.solutions += 1
            // The first finder is kept for good; the best finder is whoever reported a solution
            // last.
            if (firstSolutionBy == null) firstSolutionBy = name
            bestSolutionBy = name
        }
    }

    private fun lane(name: String): Lane = lanes.getOrPut(name) { Lane(name) }

    /**
     * The engine writes these figures with an apostrophe every three digits
     * ("10'017"), so the apostrophes are dropped and the figure is read as a
     * double and rounded. "inf" marks a range that is still open.
     */
    private fun numberOf(value: String): Long? = value
        .takeIf { it.isNotEmpty() && !it.contains("inf") }
        ?.replace("'", "")
        ?.toDoubleOrNull()
        ?.let { Math.round(it) }

    private class Lane(val name: String) {
        var solutions = 0
        var bounds = 0
        var isDone = false
    }

    private companion object {
        /** `#40  0.08s best:-927 next:[-2018,-1651] default_lp`. */
        val PROGRESS: Regex = Regex(
            """^#(\d+|Bound)\s+[\d.]+s\s+best:(-?[\w.+-]+)\s+next:\[([^,]*),([^]]*)]\s*([A-Za-z_0-9]*)""",
        )

        /** `#Done  1.75s default_lp`. */
        val DONE: Regex = Regex("""^#Done\s+[\d.]+s\s+([A-Za-z_0-9]+)""")
    }
}
