package fr.selsalin.dostuff.presentation.page.damage

import androidx.compose.runtime.Immutable

import fr.selsalin.dostuff.domain.model.damage.DamageReport
import fr.selsalin.dostuff.domain.model.damage.DamageSource

/**
 * A damage source with its analysed report, ready to list on the Damage comparator.
 *
 * @property subtitle the source's detail line.
 * @property restriction an optional restriction note, `null` when none.
 * @property origin where the source comes from, [SourceOrigin.CARRIED] by default.
 * @property grades the available grades; empty when the source carries no grade choice.
 * @property grade the grade currently baked into [report], `null` when the source carries no choice.
 * @property reachedGrade the grade already reached, `null` when none.
 */
@Immutable
data class AnalysedSource(
    val key: String,
    val source: DamageSource,
    val report: DamageReport,
    val iconId: Int,
    val subtitle: String,
    val restriction: String?,
    val origin: SourceOrigin = SourceOrigin.CARRIED,
    val grades: List<Int> = emptyList(),
    val grade: Int? = null,
    val reachedGrade: Int? = null,
) {
    /** Expected damage per Action Point, in hundredths. */
    val perActionPointHundredths: Int get() = report.expectedPerActionPointHundredths(source.actionPointCost)
}
