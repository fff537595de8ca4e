package fr.selsalin.dostuff.domain.error

/**
 * Domain-owned error contract describing the actual failure.
 */
sealed interface DomainError {

    /** The addressed resource does not exist. */
    data class NotFound(val resource: String) : DomainError

    /** An input [field] failed validation for the given [reason]. */
    data class Validation(val field: String, val reason: String) : DomainError

    /**
     * A storage failure, with the affected [path] and its [cause] when known.
     */
    data class Storage(val path: String?, val cause: Throwable?) : DomainError

    /** A capability that is not supported. */
    data class Unsupported(val capability: String) : DomainError

    /** An un-categorised failure carrying its cause for diagnostics. */
    data class Unknown(val cause: Throwable?) : DomainError
}
