/*
 * Chooses which screen composable to show for the current Destination and supplies the icon
 * resource used for each destination. AppNavigationHost forwards only the inputs each screen
 * takes: an open-build id, a navigation request id with its consume callback, or a way to navigate
 * elsewhere. The caller owns the current destination and the pending request, and it receives
 * navigation and consume calls back through the two callbacks.
 */
package fr.selsalin.dostuff.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import fr.selsalin.dostuff.designsystem.theme.AppIcons
import fr.selsalin.dostuff.presentation.navigation.Destination
import fr.selsalin.dostuff.presentation.page.builds.BuildsScreen
import fr.selsalin.dostuff.presentation.page.calculator.CalculatorScreen
import fr.selsalin.dostuff.presentation.page.craft.CraftScreen
import fr.selsalin.dostuff.presentation.page.craftprofit.CraftProfitScreen
import fr.selsalin.dostuff.presentation.page.damage.DamageScreen
import fr.selsalin.dostuff.presentation.page.encyclopedia.EncyclopediaScreen
import fr.selsalin.dostuff.presentation.page.jets.JetsScreen
import fr.selsalin.dostuff.presentation.page.jobxp.XpMetierScreen
import fr.selsalin.dostuff.presentation.page.settings.SettingsScreen
import fr.selsalin.dostuff.presentation.page.stuff.StuffScreen
import fr.selsalin.dostuff.presentation.page.watchlist.WatchlistScreen
import org.jetbrains.compose.resources.DrawableResource

/**
 * The when is an expression with no else branch, so the compiler requires one branch per
 * Destination value; adding a destination will not compile until it is given an icon here.
 */
internal fun iconOf(destination: Destination): DrawableResource = when (destination) {
    Destination.ENCYCLOPEDIA -> AppIcons.encyclopedia
    Destination.STUFF -> AppIcons.stuff
    Destination.DAMAGE -> AppIcons.damage
    Destination.CALCULATOR -> AppIcons.calculator
    Destination.BUILDS -> AppIcons.builds
    Destination.CRAFT -> AppIcons.forge
    Destination.JETS -> AppIcons.jets
    Destination.WATCHLIST -> AppIcons.prices
    Destination.JOBXP -> AppIcons.professionXp
    Destination.CRAFTPROFIT -> AppIcons.weight
    Destination.SETTINGS -> AppIcons.settings
}

@Composable
internal fun AppNavigationHost(
    destination: Destination,
    onNavigate: (Destination, String?) -> Unit,
    openBuildId: String? = null,
    modifier: Modifier = Modifier,
    navigationRequestId: Long = 0L,
    consumeNavigationRequest: (Destination, Long) -> Boolean,
) {
    // Only STUFF, DAMAGE, CALCULATOR and JETS receive navigationRequestId and the consume
    // callback. Only STUFF, DAMAGE and JETS receive openBuildId, so for every other destination
    // these values are dropped.
    when (destination) {
        Destination.ENCYCLOPEDIA -> EncyclopediaScreen(modifier = modifier)
        // The lambda fixes the destination being shown, so the screen passes only a request id
        // while the caller still learns which screen consumed it; the Boolean result is returned
        // unchanged.
        Destination.STUFF -> StuffScreen(
            openBuildId = openBuildId,
            modifier = modifier,
            navigationRequestId = navigationRequestId,
            consumeNavigationRequest = { requestId -> consumeNavigationRequest(destination, requestId) },
        )
        Destination.DAMAGE -> DamageScreen(
            openBuildId = openBuildId,
            modifier = modifier,
            navigationRequestId = navigationRequestId,
            consumeNavigationRequest = { requestId -> consumeNavigationRequest(destination, requestId) },
        )
        // The calculator also gets the raw onNavigate, so it can switch to another destination and
        // pass a string argument, for example a build id.
        Destination.CALCULATOR -> CalculatorScreen(
            onNavigate = onNavigate,
            modifier = modifier,
            navigationRequestId = navigationRequestId,
            consumeNavigationRequest = { requestId -> consumeNavigationRequest(destination, requestId) },
        )
        Destination.BUILDS -> BuildsScreen(onNavigate = onNavigate, modifier = modifier)
        // onOpenSettings always navigates to SETTINGS with a null argument; JOBXP and CRAFTPROFIT
        // use the same wrapper.
        Destination.CRAFT -> CraftScreen(
            modifier = modifier,
            onOpenSettings = { onNavigate(Destination.SETTINGS, null) },
        )
        Destination.JETS -> JetsScreen(
            openBuildId = openBuildId,
            modifier = modifier,
            navigationRequestId = navigationRequestId,
            consumeNavigationRequest = { requestId -> consumeNavigationRequest(destination, requestId) },
        )
        Destination.WATCHLIST -> WatchlistScreen(modifier = modifier)
        Destination.JOBXP -> XpMetierScreen(
            modifier = modifier,
            onOpenSettings = { onNavigate(Destination.SETTINGS, null) },
        )
        Destination.CRAFTPROFIT -> CraftProfitScreen(
            onOpenSettings = { onNavigate(Destination.SETTINGS, null) },
            modifier = modifier,
        )
        Destination.SETTINGS -> SettingsScreen(modifier = modifier)
    }
}
