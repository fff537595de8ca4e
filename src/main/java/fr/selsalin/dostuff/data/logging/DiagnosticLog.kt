/*
 * Reports failures to the error log through a single-method interface that callers can replace.
 */
package fr.selsalin.dostuff.data.logging

import io.github.oshai.kotlinlogging.KotlinLogging

private val logger = KotlinLogging.logger {}

fun interface DiagnosticLog {
    fun failure(context: String, failure: Throwable?)

    companion object {
        // Passes the throwable to the logger only when one is present; a null failure logs just
        // the context message.
        val Default = DiagnosticLog { context, failure ->
            if (failure == null) logger.error { context } else logger.error(failure) { context }
        }
    }
}
