package fr.selsalin.dostuff.app

import io.github.oshai.kotlinlogging.KotlinLogging

/**
 * The lambda only serves to name the logger after this file.
 */
private val logger = KotlinLogging.logger {}
