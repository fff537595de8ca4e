package fr.selsalin.dostuff.designsystem.molecule

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import fr.selsalin.dostuff.designsystem.atom.AppSlider
import fr.selsalin.dostuff.designsystem.atom.AppSurface
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.foundation.SliderHintPosition
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

private val ValueWidth = 104.dp
private val HintWidth = 280.dp

/**
 * A slider over an integer [range] with a **fixed-width numeric readout** ([ValueWidth]) next
 * to the track, so the readout keeps its width whatever the displayed text.
 *
 * [format] turns the snapped integer [value] into its display string; [threshold] is placed
 * on the track as a marker. When an [interactionHint] is supplied it is appended to the
 * slider's `stateDescription` and shown as a popup above the track while dragging, and for a
 * short time after an edit.
 */
@Composable
fun ValueSlider(
    value: Int,
    range: IntRange,
    onValueChange: (Int) -> Unit,
    format: (Int) -> String,
    modifier: Modifier = Modifier,
    threshold: Int? = null,
    enabled: Boolean = true,
    contentDescription: String? = null,
    activeColor: Color = AppTheme.colors.accent,
    /** Ephemeral affordance Popup above the track when supplied. */
    interactionHint: String? = null,
) {
    // Coerced to at least 1 so a single-value range such as 5..5 does not divide by zero; for
    // 0..100 the value 25 maps to 0.25 on the track.
    val span = (range.last - range.first).coerceAtLeast(1)
    // Hint visibility follows an active drag or recent edits.
    var dragging by remember { mutableStateOf(false) }
    var edits by remember { mutableIntStateOf(0) }
    var hintVisible by remember { mutableStateOf(false) }

    // Each edit bumps edits and restarts this effect, which cancels a pending delay, so the hint
    // stays up until 1.5 s after the last edit.
    LaunchedEffect(dragging, edits, enabled) {
        // Disabling clears all hint state, so re-enabling never shows a stale hint.
        if (!enabled) {
            edits = 0
            dragging = false
            hintVisible = false
            return@LaunchedEffect
        }

        hintVisible = enabled && (dragging || edits > 0)

        // While dragging the hint stays up with no timeout; once the drag ends, the countdown
        // starts.
        if (hintVisible && !dragging) {
            delay(1_500)
            hintVisible = false
        }
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.extraSmall),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(modifier = Modifier.weight(1f)) {
                // The track works in fractions: for 0..10, a fraction of 0.37 gives 3.7, rounded
                // to 4. A null threshold puts the marker at 0.
                AppSlider(
                    fraction = (value - range.first).toFloat() / span,
                    onFractionChange = remember(interactionHint, onValueChange, range, span) {
                        { fraction ->
                            if (interactionHint != null) edits += 1
                            // Clamp the result into the range.
                            onValueChange((range.first + fraction * span).roundToInt().coerceIn(range))
                        }
                    },
                    // Append the hint to the announced value when one is supplied.
                    modifier = Modifier.semantics(mergeDescendants = false) {
                        // Without a hint the slider keeps its own state description.
                        interactionHint?.let {
                            stateDescription = "${format(value)}. $it"
                        }
                    },
                    thresholdFraction = threshold?.let { (it - range.first).toFloat() / span } ?: 0f,
                    enabled = enabled,
                    contentDescription = contentDescription,
                    activeColor = activeColor,
                    onDraggingChange = remember(interactionHint) {
                        {
                            // Drag state is tracked only when a hint exists, like the edit count,
                            // so without a hint the effect never restarts.
                            if (interactionHint != null) {
                                dragging = it
                            }
                        }
                    },
                )

                if (hintVisible && interactionHint != null) {
                    val gap = with(LocalDensity.current) { AppTheme.spacing.small.roundToPx() }
                    // Keyed on the pixel gap so the position provider is rebuilt only when density
                    // or spacing changes.
                    val position = remember(gap) {
                        SliderHintPosition(gap)
                    }
                    // Not focusable, so the slider keeps focus while the hint is shown.
                    Popup(
                        popupPositionProvider = position,
                        properties = PopupProperties(
                            focusable = false,
                        ),
                    ) {
                        AppSurface(
                            color = AppTheme.colors.surfaceElevated,
                            borderColor = AppTheme.colors.outline,
                            elevation = AppTheme.elevation.overlay,
                        ) {
                            AppText(
                                text = interactionHint,
                                modifier = Modifier
                                    .width(HintWidth)
                                    .padding(AppTheme.spacing.medium),
                                style = AppTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }

            // A fixed width with end alignment keeps the track length steady as the formatted text
            // changes length.
            AppText(
                text = format(value),
                modifier = Modifier.width(ValueWidth),
                style = AppTheme.typography.label,
                color = if (enabled) AppTheme.colors.content else AppTheme.colors.contentSubtle,
                textAlign = TextAlign.End,
                maxLines = 1,
            )
        }
    }
}
