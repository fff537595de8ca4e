package fr.selsalin.dostuff.data.prices.capture

import io.github.oshai.kotlinlogging.KotlinLogging

/**
 * The logger takes its name from this file's class, so its output can be filtered separately.
 */
private val logger = KotlinLogging.logger {}
