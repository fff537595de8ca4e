/*
 * Provides the file-level logger that DofusDatabaseFactory uses to report discarded catalogues.
 */
package fr.selsalin.dostuff.data.database

import io.github.oshai.kotlinlogging.KotlinLogging

internal val logger = KotlinLogging.logger {}
