/*
 * Shows a button that opens a popup listing the items whose prices are to be checked, with
 * duplicate item ids collapsed to one row each. Following one item or all items is handed to the
 * caller through callbacks, and the followed state is read back from followedIds. Whether the
 * popup is open is held locally in expanded. VerificationPosition places the popup under the
 * button, aligned to its right edge. When the popup opens, focus moves to it so that Escape can
 * close it.
 */
package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import fr.selsalin.dostuff.designsystem.atom.AppDivider
import fr.selsalin.dostuff.designsystem.atom.AppIconButton
import fr.selsalin.dostuff.designsystem.atom.AppScrollbar
import fr.selsalin.dostuff.designsystem.atom.AppSecondaryButton
import fr.selsalin.dostuff.designsystem.atom.AppSurface
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.atom.AppTextButton
import fr.selsalin.dostuff.designsystem.molecule.StatusMessage
import fr.selsalin.dostuff.designsystem.molecule.StatusTone
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/**
 * Le bouton ouvre la liste des prix à relever : chaque objet peut y être suivi, puis son prix
 * s'actualise en le consultant en HDV.
 */
@Composable
fun HdvVerification(
    items: List<HdvVerificationItem>,
    followedIds: Set<Int>,
    hasServer: Boolean,
    canCapture: Boolean,
    onFollow: (Int) -> Unit,
    onFollowAll: () -> Unit,
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each way of closing (outside dismiss, Escape, the close button, the settings button) sets
    // this to false, which removes the Popup from composition.
    var expanded by remember { mutableStateOf(false) }
    // distinctBy keeps the first entry for each itemId: ids [5, 7, 5] give two rows, keeping the
    // first 5. The LazyColumn below keys rows by itemId, and those keys must be unique. Both
    // titles also count from this list rather than from items.
    val readings = items.distinctBy { it.itemId }

    // The Box gives the Popup its anchor bounds, which are the button's bounds passed to
    // VerificationPosition.
    Box(modifier = modifier) {
        AppSecondaryButton(
            text = "Vérifier les prix HDV · ${readings.size}",
            onClick = { expanded = true },
            icon = AppIcons.refresh,
        )
        // focusable = true lets the popup take key input and get outside-click dismissal through
        // onDismissRequest.
        if (expanded) Popup(
            popupPositionProvider = VerificationPosition,
            onDismissRequest = { expanded = false },
            properties = PopupProperties(focusable = true),
        ) {
            // The requester is remembered inside the Popup, so each opening gets a new one, and
            // LaunchedEffect(Unit) runs once per opening. This gives focus to the surface so that
            // onPreviewKeyEvent sees Escape before the user clicks anything.
            val focusRequester = remember { FocusRequester() }
            LaunchedEffect(Unit) { focusRequester.requestFocus() }
            // focusRequester comes before focusable in the chain, so the request targets this
            // surface's own focus node.
            AppSurface(
                Modifier
                    .width(420.dp)
                    .focusRequester(focusRequester)
                    .onPreviewKeyEvent { event ->
                        // Échap referme la vérification.
                        if (event.key == Key.Escape && event.type == KeyEventType.KeyDown) {
                            // Only KeyDown is matched and consumed. Returning true stops the
                            // event, while the false branch lets every other key reach the buttons
                            // inside.
                            expanded = false
                            true
                        } else {
                            false
                        }
                    }
                    .focusable(),
                color = AppTheme.colors.surfaceElevated,
                borderColor = AppTheme.colors.outline,
            ) {
                // Children are stacked in order: the header, the optional status message, then
                // either the empty text or the list with its actions.
                Column(
                    verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
                ) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(start = AppTheme.spacing.medium, end = AppTheme.spacing.small),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The weight makes the title take the remaining width, so the close button
                        // stays at the end of the row.
                        AppText(
                            "Prix à relever · ${readings.size}",
                            Modifier.weight(1f),
                            style = AppTheme.typography.titleSmall,
                        )
                        AppIconButton(
                            icon = AppIcons.close,
                            contentDescription = "Fermer la vérification HDV",
                            onClick = { expanded = false },
                        )
                    }
                    // Shown when either flag is false. The missing server wins in both the text
                    // and the icon label, so with both false the server message appears. The
                    // settings button closes the popup before calling onOpenSettings.
                    if (!hasServer || !canCapture) {
                        StatusMessage(
                            if (!hasServer) "Choisis un serveur pour vérifier les prix HDV."
                            else "Relevés de prix désactivés.",
                            Modifier.padding(horizontal = AppTheme.spacing.medium),
                            StatusTone.Info,
                            action = {
                                AppIconButton(
                                    icon = AppIcons.settings,
                                    contentDescription = if (!hasServer) "Choisir un serveur" else "Activer les relevés",
                                    onClick = {
                                        expanded = false
                                        onOpenSettings()
                                    },
                                )
                            },
                        )
                    }

                    // The empty text depends on the flags: with a server and capture enabled, an
                    // empty list means everything is up to date, and otherwise it just says there
                    // is nothing to check.
                    if (readings.isEmpty()) {
                        AppText(
                            text = if (hasServer && canCapture) "Tous les relevés sont à jour." else "Aucun objet à vérifier.",
                            style = AppTheme.typography.bodySmall,
                            modifier = Modifier.padding(AppTheme.spacing.medium),
                        )
                    } else {
                        // This text and both dividers appear only when at least one reading
                        // exists.
                        AppText(
                            text = "Suis ces objets, puis consulte-les en HDV pour actualiser leurs prix.",
                            style = AppTheme.typography.bodySmall,
                            color = AppTheme.colors.contentMuted,
                            modifier = Modifier.padding(horizontal = AppTheme.spacing.medium),
                        )
                        AppDivider()
                        // The list state is created here, not inside LazyColumn, so the list and
                        // AppScrollbar share the same scroll position.
                        val scrollState = rememberLazyListState()
                        // The Box overlays the scrollbar on the list's end edge, and both are
                        // capped at 320 dp so they stay the same height.
                        Box {
                            LazyColumn(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(max = 320.dp)
                                    .testTag("hdv-verification-list"),
                                state = scrollState,
                                contentPadding = PaddingValues(AppTheme.spacing.medium, AppTheme.spacing.extraSmall),
                                verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.small),
                            ) {
                                // Keying by itemId keeps each row's identity when readings are
                                // added or removed.
                                items(readings, key = { it.itemId }) { item ->
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        // Only an empty name falls back to the id, so id 42 shows
                                        // "#42". A name made of spaces is not empty and is shown
                                        // as it is.
                                        AppText(
                                            text = item.name.takeIf { it.isNotEmpty() } ?: "#${item.itemId}",
                                            style = AppTheme.typography.bodySmall,
                                            modifier = Modifier.weight(1f),
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                        )
                                        // followed comes only from the caller's followedIds. After
                                        // onFollow, the row shows "Suivi" and disables itself only
                                        // once the caller passes an updated set.
                                        val followed = followedIds.contains(item.itemId)
                                        AppTextButton(
                                            text = if (followed) "Suivi" else "Suivre",
                                            onClick = { onFollow(item.itemId) },
                                            enabled = !followed,
                                        )
                                    }
                                }
                            }
                            // The scrollbar reads the shared state and only displays the position.
                            AppScrollbar(scrollState, Modifier.align(Alignment.CenterEnd).heightIn(max = 320.dp))
                        }
                        AppDivider()
                        // This button is enabled while at least one reading's id is missing from
                        // followedIds: readings [3, 4] with followedIds {3} enable it, and {3, 4}
                        // disable it. onFollowAll gets no ids, so the caller picks which items to
                        // follow.
                        AppSecondaryButton(
                            text = "Suivre tous les prix à relever",
                            onClick = onFollowAll,
                            icon = AppIcons.add,
                            enabled = readings.any { it.itemId !in followedIds },
                            modifier = Modifier
                                .padding(horizontal = AppTheme.spacing.medium, vertical = AppTheme.spacing.extraSmall)
                                .semantics { contentDescription = "Suivre tous les prix à relever" },
                        )
                    }
                }
            }
        }
    }
}

/** Place la liste sous son bouton, alignée sur son bord droit, sans sortir de la fenêtre. */
private object VerificationPosition : PopupPositionProvider {
    /**
     * x aligns the popup's right edge with the anchor's right edge, clamped to [0, windowWidth −
     * popupWidth], with that upper bound floored at 0. Anchor right 300 with popup width 420 gives
     * −120, which becomes 0. y starts at the anchor's bottom, capped at windowHeight −
     * popupHeight. Anchor bottom 700, popup height 400 and window height 900 give 500, so the
     * popup then covers the button. layoutDirection is not read, so right-to-left layouts get the
     * same placement.
     */
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset = IntOffset(
        (anchorBounds.right - popupContentSize.width).coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0)),
        anchorBounds.bottom.coerceAtMost((windowSize.height - popupContentSize.height).coerceAtLeast(0)),
    )
}
