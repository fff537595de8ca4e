package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import fr.selsalin.dostuff.designsystem.atom.AppDivider
import fr.selsalin.dostuff.designsystem.atom.AppConvergenceCurve
import fr.selsalin.dostuff.designsystem.atom.AppSecondaryButton
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.molecule.CoreLoadGauges
import fr.selsalin.dostuff.designsystem.molecule.MemoryGauge
import fr.selsalin.dostuff.designsystem.molecule.PortfolioLane
import fr.selsalin.dostuff.designsystem.molecule.PortfolioLanes
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/**
 * Le laboratoire de preuve, en une carte.
 *
 * Le temps qui coule, la mémoire, la charge de chaque cœur, et la courbe qui se referme
 * sur son intervalle entre la meilleure solution et la borne.
 *
 * Quand la courbe ne raconte encore rien, parce que nulle solution n'est descendue,
 * elle s'efface pour une ligne de texte.
 */
@Composable
fun ProofProgress(
    elapsedLabel: String,
    machine: MachineLoad?,
    trace: ProofTrace,
    bestLabel: String?,
    boundLabel: String?,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
    lanes: List<PortfolioLane> = emptyList(),
    lanesNote: String? = null,
) {
    val colors = AppTheme.colors

    // The clip comes before the background so the surface fills the rounded shape, and the border
    // uses the same shape; padding comes last so content sits inside the border.
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .clip(AppTheme.shapes.small)
                .background(colors.surface)
                .border(1.dp, colors.outline, AppTheme.shapes.small)
                .padding(AppTheme.spacing.medium),
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.medium),
    ) {
        // ── Une bande : tout ce qui est vivant, là où l'on peut le lire d'un coup d'œil ─
        Band(
            elapsedLabel = elapsedLabel,
            machine = machine,
            trace = trace,
            bestLabel = bestLabel,
            boundLabel = boundLabel,
            onCancel = onCancel,
        )

        // ── Chaque configuration du portefeuille, au travail, dans sa voie ─────────
        //
        // Rangé en section de la même carte, sous un séparateur.
        if (lanes.isNotEmpty()) {
            // The divider and the lanes section appear only when lanes is non-empty; lanesNote is
            // ignored otherwise.
            AppDivider()
            Column(verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall)) {
                Caption("le portefeuille au travail")
                PortfolioLanes(lanes)
                // The note is optional and goes under the lanes, in the caption style.
                if (lanesNote != null) {
                    AppText(lanesNote, style = AppTheme.typography.labelSmall, color = colors.contentSubtle)
                }
            }
        }
    }
}

// Largeurs des colonnes de la bande et hauteur de la courbe.
private val ClockWidth = 210.dp
/**
 * The core gauges keep this fixed width whatever the core count.
 */
private val CoresWidth = 232.dp
/**
 * This is a minimum: the curve column takes its weighted share of the remaining width and never
 * narrows below it.
 */
private val CurveWidth = 260.dp
private val CurveHeight = 96.dp

@Composable
private fun Band(
    elapsedLabel: String,
    machine: MachineLoad?,
    trace: ProofTrace,
    bestLabel: String?,
    boundLabel: String?,
    onCancel: () -> Unit,
) {
    val colors = AppTheme.colors

    // Une ligne repliable : quand la place manque, les colonnes passent à la ligne
    // plutôt que de s'écraser les unes les autres.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.large),
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.medium),
        itemVerticalAlignment = Alignment.Top,
    ) {
        // ── Le temps, et la mémoire ──
        Column(modifier = Modifier.width(ClockWidth), verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall)) {
            Caption("temps écoulé")
            AppText(elapsedLabel, style = AppTheme.typography.codeTitle, color = colors.content)
            // Without a machine reading, the clock column still shows the elapsed time, only
            // without memory.
            if (machine != null) {
                Caption(machine.memoryCaption)
                MemoryGauge(
                    value = machine.memoryValue,
                    ratio = machine.memoryRatio,
                    ceiling = machine.memoryCeiling,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        // ── La charge de chaque cœur ─────────────
        //
        // Une jauge par cœur, qui n'apparaît que si la mesure existe vraiment.
        val loadInfo = machine?.takeIf { it.coreLoads.isNotEmpty() }
        // loadInfo is null both when machine is null and when it reports no core loads, so the
        // whole column is left out of the row rather than shown empty.
        if (loadInfo != null) {
            Column(verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall)) {
                // coreLoads is never empty here, so the count is at least 1; with 8 loads the
                // caption reads "charge des 8 cœurs".
                Caption(coresCaption(loadInfo.coreLoads.size))
                CoreLoadGauges(
                    loads = loadInfo.coreLoads,
                    modifier = Modifier.width(CoresWidth),
                )
            }
        }
        // ── La courbe, assez large pour raconter quelque chose ───────────────────
        Column(
            // La courbe prend la place qui reste, sans descendre sous sa largeur minimale.
            modifier = Modifier.weight(1f, fill = false).widthIn(min = CurveWidth),
            verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
        ) {
            Caption("la preuve se referme")
            // When the trace is not yet drawable, the placeholder keeps the curve's height, so the
            // band does not jump when the first solution arrives.
            if (trace.isDrawable) {
                AppConvergenceCurve(
                    times = trace.times,
                    best = trace.best,
                    bound = trace.bound,
                    bestColour = colors.success,
                    boundColour = colors.contentMuted,
                    modifier = Modifier.fillMaxWidth().height(CurveHeight),
                )
            } else {
                // Rien n'est encore descendu : mieux vaut le dire que de montrer un cadre vide.
                AppText(
                    "En attente de la première solution.",
                    modifier = Modifier.height(CurveHeight),
                    style = AppTheme.typography.bodySmall,
                    color = colors.contentSubtle,
                )
            }
            // La légende qui nomme les deux lignes, sans avoir à renvoyer l'œil aux chiffres.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // A null label shows as "-", so both legend entries always appear; maxLines = 1
                // keeps the legend on one row under the curve.
                AppText("meilleure ${bestLabel ?: "-"}", style = AppTheme.typography.code, color = colors.success, maxLines = 1)
                AppText("borne ${boundLabel ?: "-"}", style = AppTheme.typography.code, color = colors.contentMuted, maxLines = 1)
            }
        }
        // ── Annuler ────────────────────
        AppSecondaryButton(text = "Annuler", onClick = onCancel, icon = AppIcons.close)
    }
}

@Composable
private fun Caption(text: String) {
    // This is the one heading style shared by every section of the card.
    AppText(text, style = AppTheme.typography.labelSmall, color = AppTheme.colors.contentSubtle)
}

// Singulier pour un seul cœur, pluriel sinon.
private fun coresCaption(count: Int): String = if (count == 1) "charge du cœur" else "charge des $count cœurs"
