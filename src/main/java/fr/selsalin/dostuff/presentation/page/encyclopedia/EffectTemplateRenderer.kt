package fr.selsalin.dostuff.presentation.page.encyclopedia

import fr.selsalin.dostuff.domain.model.EffectTemplate
import fr.selsalin.dostuff.domain.model.ItemEffect
import kotlin.math.abs

/**
 * Generates the natural-language sentence describing an effect from its template pattern.
 *
 * - `#1` → minimum;  `#2` → maximum, omitted when the effect is fixed; a null bound is omitted;
 * - `{{...}}` → a conditional segment: `~1~2text` inserts `text` when the effect has a range,
 *   `~ps` inserts "s" when the effect is fixed and its minimum is plural, `~zs` inserts "s" when
 *   the effect has a range and its maximum is plural; any other segment is dropped.
 *   An unclosed `{{` is copied verbatim with the rest of the pattern;
 * - a `-` written just before `#N` is kept and the absolute value is appended ("-5", not "--5");
 * - double spaces are collapsed and the result is trimmed.
 *
 * Returns null when there's no template or its pattern is blank.
 */
internal object EffectTemplateRenderer {

    fun render(effect: ItemEffect, template: EffectTemplate?): String? {
        val pattern = template?.pattern?.takeIf { it.isNotBlank() } ?: return null
        val hasUpperBound = !effect.isFixed
        val out = StringBuilder(pattern.length)
        var i = 0
        while (i < pattern.length) {
            when {
                pattern.startsWith("{{", i) -> {
                    val end = pattern.indexOf("}}", i)
                    // An unclosed "{{" ends scanning, so the rest of the pattern is copied
                    // unsubstituted, including any #1 or #2.
                    if (end < 0) { out.append(pattern, i, pattern.length); i = pattern.length; continue }
                    out.append(expand(pattern.substring(i + 2, end), effect))
                    i = end + 2
                }
                pattern.startsWith("#1", i) -> { appendBound(out, effect.minimum); i += 2 }
                pattern.startsWith("#2", i) -> {
                    if (hasUpperBound) appendBound(out, effect.maximum)
                    i += 2
                }
                else -> { out.append(pattern[i]); i++ }
            }
        }
        // Omitted bounds and dropped segments leave runs of spaces, and each run collapses to one
        // space.
        return out.toString().replace(Regex(" {2,}"), " ").trim()
    }

    private fun appendBound(out: StringBuilder, value: Int?) {
        if (value == null) return
        // A '-' already at the end of the output, whether from the pattern or earlier text,
        // supplies the sign, so only the magnitude is appended: "-#1" with minimum -5 gives "-5".
        val alreadySigned = out.isNotEmpty() && out.last() == '-'
        out.append(if (alreadySigned) abs(value) else value)
    }

    private fun expand(body: String, effect: ItemEffect): String {
        val hasUpperBound = !effect.isFixed
        return when {
            body.startsWith("~1~2") -> if (hasUpperBound) body.removePrefix("~1~2") else ""
            body == "~ps" -> if (!hasUpperBound && effectPlural(effect.minimum)) "s" else ""
            // A null maximum counts as 0, so it never adds an "s".
            body == "~zs" -> if (hasUpperBound && effectPlural(effect.maximum ?: 0)) "s" else ""
            else -> ""
        }
    }

    /**
     * A value is plural when its magnitude is at least 2, so 1, 0 and -1 stay singular.
     */
    private fun effectPlural(value: Int): Boolean = value > 1 || value < -1
}
