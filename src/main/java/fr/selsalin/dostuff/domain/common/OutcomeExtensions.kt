/*
 * Unwraps an Outcome to its Success value, giving null for any Failure.
 */
package fr.selsalin.dostuff.domain.common

fun <T> Outcome<T>.getOrNull(): T? = when (this) {
    is Outcome.Success -> value
    is Outcome.Failure -> null
}
