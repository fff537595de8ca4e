/*
 * Maps each DomainError subtype to a fixed English sentence, filling in details carried by the
 * error: the resource, the field and reason, the missing capability, or the storage path. Storage
 * errors go through a helper that mentions the path only when one is present.
 */
package fr.selsalin.dostuff.presentation.error

import fr.selsalin.dostuff.domain.error.DomainError

/**
 * Turns a [DomainError] into a message a person can read.
 */
object DomainErrorText {
    fun of(error: DomainError): String =
        when (error) {
            is DomainError.NotFound -> "${error.resource} could not be found."
            is DomainError.Validation -> "${error.field} is not valid: ${error.reason}"
            is DomainError.Storage -> storageMessage(error.path)
            is DomainError.Unsupported -> "This platform does not provide ${error.capability}."
            is DomainError.Unknown ->
                "Something went wrong. Try again, and report the problem if it keeps happening."
        }

    /**
     * A null path gives the generic sentence, while a path such as cache/db ends the sentence with
     * "at cache/db."
     */
    private fun storageMessage(path: String?): String =
        if (path == null) {
            "Application data could not be read or written."
        } else {
            "Application data could not be read or written at $path."
        }
}
