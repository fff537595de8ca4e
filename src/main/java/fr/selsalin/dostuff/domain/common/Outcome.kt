package fr.selsalin.dostuff.domain.common

import fr.selsalin.dostuff.domain.error.DomainError

/**
 * The result of a domain operation: a [Success] holding its value, or a [Failure] holding the
 * [DomainError] that stopped it.
 */
sealed interface Outcome<out T> {
    data class Success<out T>(val value: T) : Outcome<T>

    data class Failure(val error: DomainError) : Outcome<Nothing>
}

inline fun <T, R> Outcome<T>.map(transform: (T) -> R): Outcome<R> = when (this) {
    is Outcome.Success -> Outcome.Success(transform(value))
    is Outcome.Failure -> this
}

inline fun <T> Outcome<T>.getOrElse(fallback: (DomainError) -> T): T = when (this) {
    is Outcome.Success -> value
    is Outcome.Failure -> fallback(error)
}
