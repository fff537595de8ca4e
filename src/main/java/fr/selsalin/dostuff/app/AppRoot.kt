/*
 * Builds the window app's root composable. It reads the app preferences as Compose state, derives
 * dark mode and the accent colour from them, and wraps the window in the app theme.
 */
package fr.selsalin.dostuff.app

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.window.ApplicationScope
import fr.selsalin.dostuff.designsystem.theme.AppTheme
import fr.selsalin.dostuff.domain.model.AppPreferences
import fr.selsalin.dostuff.domain.usecase.preferences.ObserveAppPreferencesUseCase
import fr.selsalin.dostuff.presentation.theme.AccentColorMapper
import fr.selsalin.dostuff.presentation.theme.ThemeModeResolver
import org.koin.compose.koinInject

@Composable
internal fun ApplicationScope.AppRoot() {
    val observeAppPreferences = koinInject<ObserveAppPreferencesUseCase>()
    // Remembering the flow, keyed on the use case, keeps the same flow across recompositions, so
    // collectAsState does not restart collection each time.
    val preferencesFlow = remember(observeAppPreferences) { observeAppPreferences() }
    // Until the flow emits, AppPreferences.default is used, so the first frame already has a
    // theme.
    val preferences by preferencesFlow.collectAsState(AppPreferences.default)

    // Le thème système sert de repli au mode choisi dans les préférences.
    AppTheme(
        darkTheme = ThemeModeResolver.resolve(preferences.themeMode, isSystemInDarkTheme()),
        accent = AccentColorMapper.toAppAccent(preferences.accentColor),
    ) {
        AppWindow(preferences = preferences)
    }
}
