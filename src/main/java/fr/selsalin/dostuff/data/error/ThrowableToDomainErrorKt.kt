@file:JvmName("ThrowableToDomainErrorKt")

package fr.selsalin.dostuff.data.error

import fr.selsalin.dostuff.domain.common.Outcome

import io.github.oshai.kotlinlogging.KotlinLogging

import java.util.concurrent.CancellationException

private val logger = KotlinLogging.logger {}

/**
 * Runs [block], capturing its result or failure in an [Outcome]; cancellation is rethrown,
 * never converted into a fallback value.
 */
suspend fun <T> outcomeCatching(
    path: String? = null,
    block: suspend () -> T,
): Outcome<T> {
    return try {
        Outcome.Success(block())
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        logger.warn(cause) { "Reporting a failure as a domain error, location: $path" }
        Outcome.Failure(ThrowableToDomainError.map(cause, path))
    }
}
