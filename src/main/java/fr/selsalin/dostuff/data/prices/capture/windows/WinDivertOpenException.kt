package fr.selsalin.dostuff.data.prices.capture.windows

import fr.selsalin.dostuff.domain.error.DomainError
import java.io.IOException

/** Carries the typed domain error of a failed open. */
class WinDivertOpenException(
    val error: DomainError,
    message: String,
) : IOException(message)
