package fr.selsalin.dostuff.data.prices.capture.windows

import io.github.oshai.kotlinlogging.KotlinLogging

/**
 * The logger name is derived from this file.
 */
private val logger = KotlinLogging.logger {}
