package fr.selsalin.dostuff.data.error

import fr.selsalin.dostuff.domain.error.DomainError

import java.io.IOException

import kotlinx.serialization.SerializationException

/** Maps a data-layer throwable into a typed domain error. */
internal object ThrowableToDomainError {

    /**
     * Maps [failure] into a [DomainError]; the caller decides whether to log it.
     */
    fun map(failure: Exception, path: String?): DomainError = when (failure) {
        is SerializationException -> DomainError.Storage(path, failure)
        is IOException, is SecurityException -> DomainError.Storage(path, failure)
        else -> DomainError.Unknown(failure)
    }
}
