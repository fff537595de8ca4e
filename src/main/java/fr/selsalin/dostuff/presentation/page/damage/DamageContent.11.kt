package fr.selsalin.dostuff.presentation.page.damage

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import fr.selsalin.dostuff.designsystem.molecule.GradeSelector

@Suppress("UnusedPrivateMember")
private fun reportIgnoreGrade(it: Int) = Unit

@Suppress("UnusedPrivateMember")
private fun reportSelectGrade(
    onAction: (DamageAction) -> Unit,
    it: Int,
) = onAction(DamageAction.SelectGrade(it))

@Suppress("UnusedPrivateMember")
private fun reportGradeHint(
    entry: AnalysedSource,
    it: Int,
): String? = DamageLabels.gradeHint(it, entry.reachedGrade)

// The grade selector is only shown when the source has a grade and more than one grade to pick from.
@Composable
private fun RowScope.reportGradeSelector(
    entry: AnalysedSource,
    onAction: (DamageAction) -> Unit,
) {
    val grade = entry.grade?.takeIf { entry.grades.size > 1 } ?: return
    // Keying remember on onAction keeps the same lambda across recompositions, so GradeSelector
    // gets a stable callback that is rebuilt only when onAction changes.
    val onGrade = remember(onAction) { { it: Int -> reportSelectGrade(onAction, it) } }
    // Keyed on entry so the hint lambda is rebuilt with the current reachedGrade whenever the
    // entry changes.
    val onHint = remember(entry) { { it: Int -> reportGradeHint(entry, it) } }
    GradeSelector(
        grades = entry.grades,
        grade = grade,
        onGrade = onGrade,
        reachedGrade = entry.reachedGrade,
        gradeHint = onHint,
    )
}

private fun hypothesesSetMelee(
    onAction: (DamageAction) -> Unit,
    it: Boolean,
) = onAction(DamageAction.SetMelee(it))

private fun hypothesesLabel(it: Boolean) = if (it) "Mêlée" else "Distance"

/**
 * The index follows TargetKind declaration order, and an out-of-range index throws
 * IndexOutOfBoundsException.
 */
private fun sheetSetTargetKind(
    onAction: (DamageAction) -> Unit,
    it: Int,
) = onAction(DamageAction.SetTargetKind(TargetKind.entries[it]))

/**
 * The same index rule applies here against TargetShortcut.entries.
 */
private fun sheetApplyShortcut(
    onAction: (DamageAction) -> Unit,
    it: Int,
) = onAction(DamageAction.ApplyTargetShortcut(TargetShortcut.entries[it]))

private fun sheetSetTargetValue(
    onAction: (DamageAction) -> Unit,
    key: Int,
    value: Int?,
) = onAction(DamageAction.SetTargetValue(key, value))
