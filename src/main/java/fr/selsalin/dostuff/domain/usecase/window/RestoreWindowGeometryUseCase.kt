package fr.selsalin.dostuff.domain.usecase.window

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.ScreenBounds
import fr.selsalin.dostuff.domain.model.WindowGeometry
import fr.selsalin.dostuff.domain.model.fittedTo
import fr.selsalin.dostuff.domain.repository.WindowGeometryRepository

/**
 * Loads the saved [WindowGeometry] and adapts it to the screen layout currently available.
 *
 * When nothing was saved, or it resolves to no connected screen at all, the [fallback] is
 * returned instead, [fitted][fittedTo] to the current screens. A failed load is passed
 * through unchanged.
 */
class RestoreWindowGeometryUseCase(
    private val repository: WindowGeometryRepository,
) {
    suspend operator fun invoke(
        screens: List<ScreenBounds>,
        fallback: WindowGeometry,
    ): Outcome<WindowGeometry> =
        when (val outcome = repository.load()) {
            is Outcome.Success -> {
                // A successful load can still hold null, which means nothing was saved yet.
                val stored = outcome.value
                Outcome.Success(
                    if (stored == null) {
                        // The fallback is fitted too, so it lands on a connected screen.
                        fallback.fittedTo(screens)
                    } else {
                        // placeOnScreens returns null only when the stored window overlaps no
                        // current screen; that is the one case where a saved geometry is discarded
                        // for the fallback.
                        placeOnScreens(stored, screens) ?: fallback.fittedTo(screens)
                    },
                )
            }
            is Outcome.Failure -> outcome
        }
}
