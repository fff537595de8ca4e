package fr.selsalin.dostuff.data.prices.capture.windows

import io.github.oshai.kotlinlogging.KotlinLogging

/**
 * Named after this file's facade class by the lambda form of KotlinLogging.logger.
 */
private val logger = KotlinLogging.logger {}
