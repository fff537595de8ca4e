/*
 * Renders a horizontal summary strip of gaps. It shows three figure tiles for losses, gains and
 * net, then two item tiles for the worst and best highlighted objects, all styled by the shared
 * tile() modifier. GapSummary passes the strings from GapSummaryModel, the icon map and the click
 * callback down to the tiles. The GapTone color and fill extensions turn a tone into theme colors,
 * used both for the net figure and for GapPill. Nothing is computed or formatted here: every text
 * shown comes as-is from the model or the highlight.
 */
package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import fr.selsalin.dostuff.designsystem.atom.AppGameImage
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.theme.AppColorScheme
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/** Taille du visuel d'un objet. */
private val HighlightIconSize = 36.dp

/**
 * Bandeau récapitulatif des écarts : trois chiffres (Pertes, Gains, Bilan)
 * puis le pire et le meilleur écart, sous forme de tuiles
 * (libellé + chiffre + légende).
 *
 * @param model les chiffres et les objets déjà mis en forme.
 * @param icons identifiant d'icône → image, pour les deux objets mis en avant.
 * @param onHighlight appelé avec la clé de l'objet mis en avant cliqué.
 */
@Composable
fun GapSummary(model: GapSummaryModel, icons: Map<Int, ByteArray?>, onHighlight: (String) -> Unit, modifier: Modifier = Modifier) {
    // Theme colors are read once and reused for the fixed tints of the loss and gain tiles and to
    // resolve the net tone.
    val colors = AppTheme.colors

    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.surface)
            .padding(horizontal = AppTheme.spacing.medium, vertical = AppTheme.spacing.small),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
    ) {
        // Loss and gain always use the fixed danger and success colors whatever their values; only
        // the net tile's color follows model.netTone.
        FigureTile(label = "Pertes", value = model.loss, hint = model.lossHint, color = colors.danger)
        FigureTile(label = "Gains", value = model.gain, hint = model.gainHint, color = colors.success)
        FigureTile(label = "Bilan", value = model.net, hint = model.netHint, color = model.netTone.color(colors))
        // Both item tiles share the same icon map and callback; a null highlight shows a
        // placeholder and the tile is not clickable.
        ItemTile(label = "Le pire", highlight = model.worst, icons = icons, onHighlight = onHighlight)
        ItemTile(label = "Le meilleur", highlight = model.best, icons = icons, onHighlight = onHighlight)
    }
}

/** Couleur associée à un ton d'écart. */
fun GapTone.color(colors: AppColorScheme) = when (this) {
    // The when covers all three tones with no else branch, so adding a GapTone value makes this
    // mapping, and fill below, fail to compile until updated.
    GapTone.LOSS -> colors.danger
    GapTone.GAIN -> colors.success
    GapTone.NONE -> colors.contentMuted
}

/** Fond de pilule associé à un ton d'écart. */
fun GapTone.fill(colors: AppColorScheme) = when (this) {
    // Paired with color(): a LOSS pill gets a dangerMuted background behind danger-colored text.
    GapTone.LOSS -> colors.dangerMuted
    GapTone.GAIN -> colors.successMuted
    GapTone.NONE -> colors.surfaceVariant
}

/** Petite pilule teintée selon le ton de l'écart. */
@Composable
fun GapPill(text: String, tone: GapTone, modifier: Modifier = Modifier) {
    // The background with the pill shape is applied before padding, so the tint also covers the
    // padding around the text.
    Box(
        modifier = modifier
            .background(tone.fill(AppTheme.colors), AppTheme.shapes.pill)
            .padding(horizontal = AppTheme.spacing.extraSmall, vertical = AppTheme.spacing.hairline),
    ) {
        // The score is kept to a single line, and no overflow setting is passed here, unlike the
        // hint text in FigureTile.
        AppText(
            text = text,
            style = AppTheme.typography.code,
            color = tone.color(AppTheme.colors),
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}

/** Tuile "chiffre" (libellé, valeur, légende). */
@Composable
private fun RowScope.FigureTile(label: String, value: String, hint: String, color: Color) {
    // Figure tiles weigh 1f and item tiles 1.3f. With three figure tiles and two item tiles the
    // total is 5.6, so each figure tile gets about 18% of the width left after spacing and each
    // item tile about 23%.
    Column(
        modifier = Modifier
            .weight(1f)
            .tile(),
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
    ) {
        // The label is shown uppercase, so "Pertes" displays as "PERTES".
        AppText(
            text = label.uppercase(),
            style = AppTheme.typography.labelSmall,
            color = AppTheme.colors.contentSubtle,
        )
        // The value is limited to one line without an ellipsis; only the hint below is ellipsized.
        AppText(
            text = value,
            style = AppTheme.typography.codeTitle,
            color = color,
            maxLines = 1,
        )
        AppText(
            text = hint,
            style = AppTheme.typography.bodySmall,
            color = AppTheme.colors.contentMuted,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Tuile d'objet (libellé, icône, nom, emplacement, score) — cliquable quand un objet est présent. */
@Composable
private fun RowScope.ItemTile(label: String, highlight: GapHighlight?, icons: Map<Int, ByteArray?>, onHighlight: (String) -> Unit) {
    val colors = AppTheme.colors

    // The clickable modifier is chained after tile() only when a highlight exists, and it reports
    // highlight.key to onHighlight.
    Column(
        modifier = Modifier
            .weight(1.3f)
            .tile()
            .then(if (highlight != null) Modifier.clickable { onHighlight(highlight.key) } else Modifier),
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
    ) {
        AppText(
            text = label.uppercase(),
            style = AppTheme.typography.labelSmall,
            color = colors.contentSubtle,
        )

        // With no highlight, only the label and the "Aucun objet" text appear, with no icon or
        // pill.
        if (highlight == null) {
            AppText(
                text = "Aucun objet",
                style = AppTheme.typography.bodySmall,
                color = colors.contentMuted,
            )
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // An iconId missing from the map and one mapped to null both pass null bytes to
                // AppGameImage. The description is null because the name is shown beside the
                // image.
                AppGameImage(bytes = icons[highlight.iconId], contentDescription = null, size = HighlightIconSize)
                // The weighted column takes the space left by the fixed-size icon and the pill, so
                // a long name is ellipsized instead of pushing the pill out.
                Column(modifier = Modifier.weight(1f)) {
                    AppText(
                        text = highlight.name,
                        style = AppTheme.typography.bodyMedium,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    AppText(
                        text = highlight.slot,
                        style = AppTheme.typography.labelSmall,
                        color = colors.contentSubtle,
                        maxLines = 1,
                    )
                }
                // The pill reuses the tone mapping, so a GAIN score shows success text on a
                // successMuted background.
                GapPill(text = highlight.scoreText, tone = highlight.tone)
            }
        }
    }
}

/** Habillage commun des tuiles du bandeau. */
@Composable
private fun Modifier.tile() = this
    .clip(AppTheme.shapes.medium)
    .background(AppTheme.colors.surfaceElevated)
    .border(1.dp, AppTheme.colors.outline, AppTheme.shapes.medium)
    .padding(horizontal = AppTheme.spacing.medium, vertical = AppTheme.spacing.small)
