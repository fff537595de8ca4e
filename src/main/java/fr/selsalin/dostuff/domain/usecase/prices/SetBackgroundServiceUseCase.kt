/*
 * Turns the background service on or off by keeping the startup registration and the
 * backgroundService and startWithWindows preference flags in step. Disabling clears both flags
 * first, then removes the registration only if the status check reported it as registered.
 * Enabling installs first and then sets both flags to true or false depending on whether the
 * install succeeded.
 */
package fr.selsalin.dostuff.domain.usecase.prices

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.common.getOrNull
import fr.selsalin.dostuff.domain.repository.PreferencesRepository
import fr.selsalin.dostuff.domain.repository.StartupServiceRepository

/**
 * Installe ou supprime le service en fond.
 *
 * Si l'installation échoue, l'interrupteur reste inactif plutôt que
 * d'afficher un faux "actif".
 */
class SetBackgroundServiceUseCase(
    private val preferences: PreferencesRepository,
    private val startup: StartupServiceRepository,
) {
    suspend operator fun invoke(enabled: Boolean): Outcome<Unit> =
        if (!enabled) {
            // If the status read fails, the service counts as not registered, so remove is skipped
            // and Success is returned.
            val wasInstalled = startup.status().getOrNull()?.registered == true
            preferences.update {
                it.copy(
                    backgroundService = false,
                    startWithWindows = false,
                )
            }
            if (wasInstalled) startup.remove() else Outcome.Success(Unit)
        } else {
            // Install runs before any preference is written, so both flags can follow its real
            // outcome.
            val outcome = startup.install()
            when (outcome) {
                is Outcome.Success -> preferences.update {
                    it.copy(
                        backgroundService = true,
                        startWithWindows = true,
                    )
                }
                // Rien d'installé → rien de coché qui mentirait.
                is Outcome.Failure -> preferences.update {
                    it.copy(
                        backgroundService = false,
                        startWithWindows = false,
                    )
                }
            }
            outcome
        }
}
