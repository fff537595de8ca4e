package fr.selsalin.dostuff.designsystem.atom

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import fr.selsalin.dostuff.designsystem.foundation.LocalInsideFramedBox
import fr.selsalin.dostuff.designsystem.foundation.frameBorderWidth
import fr.selsalin.dostuff.designsystem.foundation.frameInnerShape
import fr.selsalin.dostuff.designsystem.foundation.frameShape
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/** Default height of an editable number control. */
internal val ControlHeight = 30.dp

/**
 * An editable whole-number field.
 *
 * Keyboard numeric, non-digits stripped, capped at five digits, clamped to [range], text
 * end-aligned. The value lives in local text state so the cursor is stable and an emptied field is
 * not clobbered by the external value; `onValueChange` fires whenever the typed text parses, and
 * the text resyncs whenever the external value moves past what is typed.
 *
 * @param value current number.
 * @param onValueChange invoked with the new number, clamped to [range], after a parsable edit.
 * @param modifier outer modifier.
 * @param range clamp range for edits (default 0..Int.MAX_VALUE).
 * @param enabled whether the field accepts input.
 * @param contentDescription accessibility label.
 * @param textStyle text style for the value.
 * @param contentColor the number's color; defaults to the theme's content color. When set, it
 *   also colors the border.
 */
@Composable
fun AppNumberField(
    value: Int,
    onValueChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    range: IntRange = 0..Int.MAX_VALUE,
    enabled: Boolean = true,
    contentDescription: String? = null,
    textStyle: TextStyle = AppTheme.typography.bodySmall,
    contentColor: Color = Color.Unspecified,
) {
    // Local mirror of the typed text: keeps the cursor stable mid-edit and lets an empty field
    // survive until a parsable number arrives.
    val text = remember { mutableStateOf(value.toString()) }

    // Resync when the external value moves past what is typed (programmatic change, or a clamp).
    if (text.value.toIntOrNull() != value && text.value.isNotEmpty()) {
        // This makes the field follow the caller: if the reported number is not fed back into
        // value, the next recomposition replaces the typed text with the old value. For example,
        // with range 0..100, typing "500" reports 100, then "500" differs from 100, so the text
        // becomes "100". Leading zeros survive because "007" parses to 7. An emptied field is
        // never overwritten here.
        text.value = value.toString()
    }

    val colors = AppTheme.colors
    val resolved = if (contentColor != Color.Unspecified) contentColor else colors.content
    // Inside a `FramedBox` the frame encloses this field, so it uses the plain surface, drops its
    // own border and fills the row height.
    val insideFrame = LocalInsideFramedBox.current
    val shape = if (insideFrame) frameInnerShape else frameShape
    val base = if (insideFrame) modifier.fillMaxHeight() else modifier.height(ControlHeight)
    // The border takes contentColor only when one is given, and the theme outline otherwise.
    val styled = base
        .clip(shape)
        .background(if (insideFrame) colors.surface else colors.surfaceVariant, shape)
        .let { if (insideFrame) it else it.border(frameBorderWidth, if (contentColor == Color.Unspecified) colors.outline else resolved, shape) }
        .padding(horizontal = AppTheme.spacing.small)

    Box(modifier = styled, contentAlignment = Alignment.CenterEnd) {
        // A '-' or '.' is stripped here, so a negative number can only appear through a resync
        // from a clamped or external value.
        BasicTextField(
            value = text.value,
            onValueChange = { input ->
                // Keep digits only, cap the length, mirror to local state.
                val digitsOnly = input.filter { it.isDigit() }.take(5)
                text.value = digitsOnly
                // Commit a number only when it parses, clamped to the range.
                digitsOnly.toIntOrNull()?.let { onValueChange(it.coerceIn(range)) }
            },
            modifier = Modifier
                .fillMaxWidth()
                .semantics {
                    // With a null description no label is set at all, rather than an empty one.
                    contentDescription?.let { this.contentDescription = it }
                },
            enabled = enabled,
            textStyle = textStyle.copy(
                color = resolved,
                textAlign = TextAlign.End,
            ),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            cursorBrush = SolidColor(colors.accent),
        )
    }
}

/**
 * A numeric input that may be empty: while its text is empty it shows the [placeholder] in the
 * subtle content color instead of a number.
 *
 * [height] defaults to [ControlHeight]; a caller can override it so the field fills a taller area.
 *
 * Collects digits into local text and emits [onValueChange] on every edit (a clamped number, or
 * null when nothing parsable is left), resyncing when the external value moves. A leading "-" is
 * kept only when [range] allows negatives.
 *
 * @param value the number, or null for the empty prompt.
 * @param onValueChange invoked with the new number (or null when nothing parsable is left) after an edit.
 * @param placeholder shown whenever the field's text is empty.
 * @param range clamp range for edits (default 0..Int.MAX_VALUE).
 * @param contentDescription accessibility label.
 * @param height the declared height of the field's box (default [ControlHeight]).
 * @param contentColor the value's color; defaults to the theme's content color.
 */
@Composable
fun AppOptionalNumberField(
    value: Int?,
    onValueChange: (Int?) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    range: IntRange = 0..Int.MAX_VALUE,
    contentDescription: String? = null,
    height: Dp = ControlHeight,
    // Unspecified falls back to the theme's content color.
    contentColor: Color = Color.Unspecified,
) {
    // Local mirror of the typed text: keeps the caret stable mid-edit and lets transient states ("",
    // "-") survive until a parsable number arrives. Seeded — and resynced — from the external value.
    val text = remember { mutableStateOf(value?.toString() ?: "") }

    // Resync when the external value moves past what is typed (programmatic change, or a clamp).
    if (text.value.toIntOrNull() != value && !(isBlankOrSign(text.value) && value == null)) {
        // This is the same resync, except that an empty or lone "-" text is kept only while value
        // is null. If the caller holds 5 while the text is "-", the text becomes "5".
        text.value = value?.toString() ?: ""
    }

    val colors = AppTheme.colors
    // Inside a `FramedBox` the frame encloses the field, so it uses the plain surface, drops its own
    // border and fills the row height.
    val insideFrame = LocalInsideFramedBox.current
    val shape = if (insideFrame) frameInnerShape else frameShape
    // Inside a frame the height parameter is ignored and the row height wins.
    val base = if (insideFrame) modifier.fillMaxHeight() else modifier.height(height)
    val styled = base
        .clip(shape)
        .background(if (insideFrame) colors.surface else colors.surfaceVariant, shape)
        .let { if (insideFrame) it else it.border(frameBorderWidth, colors.outline, shape) }
        .padding(horizontal = AppTheme.spacing.small)

    // An empty field shows the placeholder in the subtle content color.
    val displayed = text.value.isNotEmpty()

    Box(modifier = styled, contentAlignment = Alignment.CenterEnd) {
        // The placeholder is drawn first, so the text field is layered on top and still receives
        // taps over it.
        if (!displayed) {
            AppText(
                text = placeholder,
                style = AppTheme.typography.bodySmall,
                color = colors.contentSubtle,
                maxLines = 1,
            )
        }
        val style = AppTheme.typography.bodySmall.copy(
            color = if (contentColor == Color.Unspecified) colors.content else contentColor,
            textAlign = TextAlign.End,
        )
        // Every edit reports, even one that leaves the number unchanged, and "" or "-" report
        // null. For example, with range -50..50, typing "-99" reports -50, and the resync rewrites
        // the text to "-50".
        BasicTextField(
            value = text.value,
            onValueChange = { input ->
                val cleaned = input.asWholeNumber(allowSign = range.first < 0)
                text.value = cleaned
                // Commit only a parsable integer; an emptied or sign-only field reports null.
                onValueChange(cleaned.toIntOrNull()?.coerceIn(range))
            },
            modifier = Modifier
                .fillMaxWidth()
                .semantics {
                    contentDescription?.let { this.contentDescription = it }
                },
            textStyle = style,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            cursorBrush = SolidColor(colors.accent),
        )
    }
}

/**
 * Coerces free text to a clean whole-number string: digits only, capped at five, and a single
 * leading "-" kept when [allowSign].
 */
private fun String.asWholeNumber(allowSign: Boolean): String {
    // Five digits cap the magnitude at 99999, so toIntOrNull never overflows. A null from it
    // therefore always means empty or sign-only text.
    val digits = filter { it.isDigit() }.take(5)
    // The sign is kept only when the raw input starts with '-'. A '-' typed anywhere else is
    // dropped, and "--5" becomes "-5".
    val keepSign = allowSign && startsWith('-')
    return if (keepSign) "-$digits" else digits
}

/** True while [text] is empty or a lone "-" minus sign — an in-progress value with nothing parsable yet. */
private fun isBlankOrSign(text: String): Boolean = text.isEmpty() || text == "-"
