/*
 * Builds an item detail card as a width-bounded column: an optional header with icon, name, type
 * and level, then one section per non-empty group of values, in a fixed order: notes, damage,
 * effects, forgemagic, transcendence, conditions, set and description. Each group is shown only
 * when it has content, so the card shrinks to what the item actually carries. A local flag shared
 * by all branches makes sure dividers appear only between sections that are drawn. Line maps each
 * DetailStat onto StatLine, and Section supplies the common padding, spacing and optional
 * uppercase title.
 */
package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppDivider
import fr.selsalin.dostuff.designsystem.atom.AppGameImage
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.molecule.StatLine
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/**
 * Passed to widthIn, so a short item still gets a 260dp card and long lines wrap at 340dp instead
 * of widening it.
 */
private val MinimumWidth = 260.dp
private val MaximumWidth = 340.dp
private val HeaderIconSize = 40.dp

/**
 * Fiche d'un item : entête (icône, nom, type), puis les valeurs groupées par nature : dégâts,
 * effets, forgemagie, transcendance, conditions, panoplie, puis la description. La largeur reste
 * comprise entre [MinimumWidth] et [MaximumWidth].
 *
 * L'entête et la description se désactivent via [showHeader] / [showDescription].
 */
@Composable
fun ItemTooltip(
    name: String,
    typeName: String,
    level: Int,
    icon: ByteArray?,
    damageLines: List<DetailStat>,
    stats: List<DetailStat>,
    forgemagic: List<DetailStat> = emptyList(),
    transcendence: DetailStat? = null,
    notes: List<String> = emptyList(),
    conditions: List<String>,
    setName: String?,
    description: String,
    showHeader: Boolean = true,
    showDescription: Boolean = true,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    val spacing = AppTheme.spacing
    // Clip comes before background so the elevated surface fills only the rounded shape, and the
    // border reuses the same shape so its outline follows that clipped edge.
    Column(
        modifier = modifier
            .widthIn(min = MinimumWidth, max = MaximumWidth)
            .clip(AppTheme.shapes.medium)
            .background(colors.surfaceElevated)
            .border(1.dp, colors.outline, AppTheme.shapes.medium),
        verticalArrangement = Arrangement.Top,
    ) {
        // A plain local, not remembered state: it starts false on every composition of this column
        // and flips as the branches below run in order. For example, with the header hidden, no
        // notes and some damage lines, the damage section gets no divider, and the effects section
        // then gets one.
        var shown = false
        // Insère un séparateur avant chaque partie, sauf la première affichée.
        val separate: @Composable () -> Unit = {
            if (shown) AppDivider()
            shown = true
        }

        if (showHeader) {
            separate()
            Row(
                modifier = Modifier.fillMaxWidth().padding(spacing.medium),
                horizontalArrangement = Arrangement.spacedBy(spacing.small),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AppGameImage(bytes = icon, contentDescription = null, size = HeaderIconSize)
                Column(verticalArrangement = Arrangement.spacedBy(spacing.hairline)) {
                    AppText(name, style = AppTheme.typography.titleSmall)
                    AppText(
                        "$typeName · niveau $level",
                        color = colors.contentMuted,
                        style = AppTheme.typography.labelSmall,
                    )
                }
            }
        }

        if (notes.isNotEmpty()) {
            separate()
            // The notes section has no title and uses the danger colour, which sets it apart from
            // the titled groups.
            Section(null) {
                notes.forEach { note ->
                    AppText(note, color = colors.danger, style = AppTheme.typography.bodySmall)
                }
            }
        }
        if (damageLines.isNotEmpty()) {
            separate()
            Section("Dégâts") { damageLines.forEach { Line(it) } }
        }
        if (stats.isNotEmpty()) {
            separate()
            Section("Effets") { stats.forEach { Line(it) } }
        }
        if (forgemagic.isNotEmpty()) {
            separate()
            Section("Forgemagie") { forgemagic.forEach { Line(it) } }
        }
        if (transcendence != null) {
            separate()
            // Transcendence is a single optional stat, so it is wrapped directly instead of being
            // iterated like the other groups.
            Section("Transcendance") { Line(transcendence) }
        }
        if (conditions.isNotEmpty()) {
            separate()
            Section("Conditions") {
                conditions.forEach { AppText(it, color = colors.contentMuted, style = AppTheme.typography.bodySmall) }
            }
        }
        if (setName != null) {
            separate()
            Section("Panoplie") { AppText(setName, color = colors.accent, style = AppTheme.typography.bodySmall) }
        }
        // An empty or whitespace-only description is skipped even when showDescription is true, so
        // no empty section or stray divider appears.
        if (showDescription && description.isNotBlank()) {
            separate()
            Section(null) {
                AppText(description, color = colors.contentSubtle, style = AppTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
private fun Line(stat: DetailStat) {
    // Copies every DetailStat field one-to-one, so a new field on DetailStat must also be passed
    // here to reach StatLine.
    StatLine(
        value = stat.value,
        label = stat.label,
        iconBytes = stat.iconBytes,
        isPenalty = stat.isPenalty,
        showsRemoval = stat.showsRemoval,
        forgedValue = stat.forgedValue,
        isExotic = stat.isExotic,
        trailingIconBytes = stat.trailingIconBytes,
    )
}

/** Section verticale avec titre optionnel en capitales. */
@Composable
private fun Section(title: String?, content: @Composable () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(AppTheme.spacing.medium),
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
    ) {
        if (title != null) {
            // Kotlin's uppercase() ignores the device locale, so "Dégâts" becomes "DÉGÂTS" the
            // same way on every device.
            AppText(
                title.uppercase(),
                color = AppTheme.colors.contentSubtle,
                style = AppTheme.typography.labelSmall,
            )
        }
        // The content is placed after the title, within the same extraSmall vertical spacing as
        // the title.
        content()
    }
}
