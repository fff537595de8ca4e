/*
 * Keeps the welcome overlay's UI state in step with stored preferences and the start-on-boot
 * service status, and turns user actions into state changes or use-case calls. Two collectors
 * started at construction feed visibility and the authorize flag into state. When the overlay
 * first becomes visible, three independent loads fill in the logo, version and notices. Actions
 * either switch the panel directly or launch a coroutine that writes a preference or enables the
 * background service, reporting a failure as a notice. Every change goes through updateState as a
 * copy of the current state.
 */
package fr.selsalin.dostuff.presentation.welcome

import androidx.lifecycle.viewModelScope
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.common.getOrNull
import fr.selsalin.dostuff.domain.model.GameAsset
import fr.selsalin.dostuff.domain.usecase.about.GetAppInfoUseCase
import fr.selsalin.dostuff.domain.usecase.about.ListLicenseNoticesUseCase
import fr.selsalin.dostuff.domain.usecase.asset.LoadGameAssetUseCase
import fr.selsalin.dostuff.domain.usecase.preferences.ObserveAppPreferencesUseCase
import fr.selsalin.dostuff.domain.usecase.preferences.SetWelcomeAcknowledgedUseCase
import fr.selsalin.dostuff.domain.usecase.prices.ObserveStartupServiceUseCase
import fr.selsalin.dostuff.domain.usecase.prices.SetBackgroundServiceUseCase
import fr.selsalin.dostuff.presentation.mvi.MviViewModel
import kotlinx.coroutines.launch

/**
 * Drives the welcome overlay. The overlay is visible while the stored welcome flag is not
 * acknowledged; acknowledging it sets the flag.
 */
public class WelcomeViewModel(
    private val observePreferences: ObserveAppPreferencesUseCase,
    private val setWelcomeAcknowledged: SetWelcomeAcknowledgedUseCase,
    private val loadGameAsset: LoadGameAssetUseCase,
    private val getAppInfo: GetAppInfoUseCase,
    private val listLicenseNotices: ListLicenseNoticesUseCase,
    private val observeStartupService: ObserveStartupServiceUseCase,
    private val setBackgroundService: SetBackgroundServiceUseCase,
) : MviViewModel<WelcomeUiState, WelcomeAction>(WelcomeUiState()) {

    /**
     * Guards loadOnce so the logo, version and notice loads run at most once per view model, even
     * if preferences emit several times while the overlay is visible.
     */
    private var loaded = false

    init {
        viewModelScope.launch {
            observePreferences().collect { prefs ->
                val visible = !prefs.welcomeAcknowledged
                // The panel resets to MAIN only when visibility flips; for example, a repeated
                // emission with visible still true keeps whatever panel the user opened.
                updateState { current -> current.copy(isVisible = visible, panel = if (visible == current.isVisible) current.panel else WelcomePanel.MAIN) }
                // Loading starts only from a visible emission, so a user who has already
                // acknowledged never triggers the loads.
                if (visible) loadOnce()
            }
        }
        // Surface the action button only when start-on-boot is supported and not
        // already registered.
        viewModelScope.launch {
            observeStartupService().collect { status ->
                val canAuthorize = status.service.supported && !status.service.registered
                updateState { it.copy(canAuthorize = canAuthorize) }
            }
        }
    }

    override fun onAction(action: WelcomeAction) {
        when (action) {
            // This only writes the flag; the overlay hides when the preferences collector above
            // receives the new value.
            WelcomeAction.Acknowledge -> viewModelScope.launch { setWelcomeAcknowledged(true) }
            WelcomeAction.Authorize -> authorize()
            is WelcomeAction.OpenPanel -> updateState { it.copy(panel = action.panel) }
            WelcomeAction.Back -> updateState { it.copy(panel = WelcomePanel.MAIN) }
        }
    }

    /**
     * Enables the background service. A failure surfaces as a notice in the state.
     */
    private fun authorize() {
        // Clears any earlier notice first, so a stale failure message is not shown while the new
        // attempt runs.
        updateState { it.copy(authorizeNotice = null) }
        viewModelScope.launch {
            val notice = when (val result = setBackgroundService(true)) {
                is Outcome.Success -> null
                is Outcome.Failure -> WelcomeLabels.authorizeNotice(result.error)
            }
            // A success writes null here, so a retry that succeeds removes the previous notice.
            updateState { it.copy(authorizeNotice = notice) }
        }
    }

    /** Loads the logo, version, and license notices in the background, once. */
    internal fun loadOnce() {
        if (loaded) return
        loaded = true

        // Each load runs in its own coroutine, so a slow load does not hold up the others; a
        // failure is dropped by getOrNull and that field keeps its previous value.
        viewModelScope.launch {
            loadGameAsset(GameAsset.appLogo()).getOrNull()?.let { bytes -> updateState { it.copy(logo = bytes) } }
        }
        viewModelScope.launch {
            getAppInfo().getOrNull()?.let { info -> updateState { it.copy(version = info.version) } }
        }
        viewModelScope.launch {
            listLicenseNotices().getOrNull()?.let { notices -> updateState { it.copy(notices = notices) } }
        }
    }
}
