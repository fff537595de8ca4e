/*
 * Holds fixed pieces of screen UI as composable lambda values kept in an object, so one instance
 * of each is shared by every caller. Three draw icons and two draw text labels. The two with a
 * LazyItemScope receiver fit as item content in a lazy list. Colors and typography are read from
 * AppTheme each time a lambda runs.
 */
@file:Suppress(
    "ktlint:standard:property-naming",
    "ktlint:standard:max-line-length",
    "ktlint:standard:blank-line-before-declaration",
)

package fr.selsalin.dostuff.presentation.page.craftprofit

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import fr.selsalin.dostuff.designsystem.atom.AppIcon
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.designsystem.theme.AppTheme

/**
 * `@Composable` lambdas sans capture utilisées par [CraftProfitContent]
 * (icônes de niveau, de prix et d'information, libellés de liste).
 */
@Suppress(
    "FunctionNaming",
    "GrazieInspection",
    "SpellCheckingInspection",
    "WeakerAccess",
)
object ComposableSingletonsCraftProfitContentKt {
    /**
     * Info icon in the muted content color. Its content description tells screen readers how the
     * amounts are calculated.
     */
    internal val lambda286497261: @Composable () -> Unit =
        {
            AppIcon(
                AppIcons.info,
                contentDescription = "Comment les montants sont calculés",
                tint = AppTheme.colors.contentMuted,
            )
        }

    /**
     * Lock icon in the subtle content color, announced to screen readers as an insufficient level.
     */
    internal val lambda267580041: @Composable () -> Unit =
        {
            AppIcon(
                AppIcons.lock,
                contentDescription = "Niveau insuffisant",
                tint = AppTheme.colors.contentSubtle,
            )
        }

    /**
     * Small label heading the ingredient list. Because of its LazyItemScope receiver, it can only
     * be called inside a lazy list item.
     */
    internal val lambda30802890: @Composable LazyItemScope.() -> Unit =
        {
            AppText(
                text = "Ingrédients nécessaires",
                style = AppTheme.typography.labelSmall,
                color = AppTheme.colors.contentMuted,
            )
        }

    /**
     * Icon tinted with the theme's warning color, flagging prices that need refreshing.
     */
    internal val lambda1352406112: @Composable () -> Unit =
        {
            AppIcon(
                AppIcons.warning,
                contentDescription = "Prix à actualiser",
                tint = AppTheme.colors.warning,
            )
        }

    /**
     * Small muted body text with a progress message about computing totals. Like the ingredient
     * label, it needs a LazyItemScope receiver.
     */
    internal val lambda1661904013: @Composable LazyItemScope.() -> Unit =
        {
            AppText(
                text = "Calcul des totaux…",
                style = AppTheme.typography.bodySmall,
                color = AppTheme.colors.contentMuted,
            )
        }
}
