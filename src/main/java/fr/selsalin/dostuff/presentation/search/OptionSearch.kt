package fr.selsalin.dostuff.presentation.search

import fr.selsalin.dostuff.designsystem.organism.SelectOption
import fr.selsalin.dostuff.domain.common.SearchText
import fr.selsalin.dostuff.domain.common.SearchWord

/**
 * Filters a dropdown's options and computes the ranges to highlight, built on
 * [SearchText]:
 *
 *  - an option is kept when its name's tokens match the query's tokens
 *    ([SearchText.matches]);
 *  - the highlighted ranges come from the option's name only.
 */
object OptionSearch {

    /** All options when the query is blank, otherwise the matching ones with highlights. */
    fun filter(options: List<SelectOption>, query: String): List<SelectOption> {
        val needles = SearchText.tokens(query)
        // A blank query keeps every option and clears highlights left by an earlier query.
        if (needles.isEmpty()) return options.map { it.copy(highlights = emptyList()) }

        return options.mapNotNull { option ->
            val words = SearchText.tokens(option.name)
            if (!SearchText.matches(words, needles)) return@mapNotNull null
            option.copy(highlights = highlightsOf(option.name, words, needles))
        }
    }

    /**
     * Every range of [name] matched by any query token in any of its words,
     * sorted and merged.
     */
    private fun highlightsOf(
        name: String,
        words: List<SearchWord>,
        needles: List<SearchWord>
    ): List<IntRange> {
        val ranges = buildList {
            words.forEach { word ->
                needles.forEach { needle ->
                    addAll(rangesIn(name, word, needle))
                }
            }
        }
        return ranges.merged()
    }

    /**
     * The needle's occurrences inside one word, but only when the word folds
     * 1:1 with its original spelling — otherwise the word is highlighted
     * whole. A needle with no literal occurrence highlights the whole word
     * when [SearchText.covers] it, and nothing otherwise.
     */
    private fun rangesIn(name: String, word: SearchWord, needle: SearchWord): List<IntRange> {
        val start = word.range.first
        val length = word.range.last - start + 1
        // Folded offsets map onto name only when folding kept the word's length and the range fits
        // inside name.
        val aligned = word.folded.length == length && word.range.last < name.length
        // An empty needle is excluded because it is found at every offset, so the scan below would
        // never advance.
        if (needle.folded.isNotEmpty() && word.folded.contains(needle.folded)) {
            if (!aligned) return listOf(word.range)
            return buildList {
                var at = 0
                // Matches don't overlap: "aa" in "aaa" yields only 0..1.
                while (at <= word.folded.length - needle.folded.length) {
                    val found = word.folded.indexOf(needle.folded, at)
                    if (found < 0) break
                    add(IntRange(start + found, start + found + needle.folded.length - 1))
                    at = found + needle.folded.length
                }
            }
        }
        // Reached when the needle is empty or absent from the word; covers decides whether the
        // whole word still counts.
        return if (SearchText.covers(word, needle)) listOf(word.range) else emptyList()
    }

    private fun List<IntRange>.merged(): List<IntRange> {
        if (isEmpty()) return emptyList()
        // Sorting by start, then end, lets a single pass merge every range.
        val sorted = sortedWith(compareBy({ it.first }, { it.last }))
        val out = mutableListOf<IntRange>()
        var current = sorted.first()
        sorted.drop(1).forEach { next ->
            current = if (next.first <= current.last + 1) {
                current.first..maxOf(current.last, next.last)
            } else {
                out.add(current)
                next
            }
        }
        out.add(current)
        return out
    }
}
