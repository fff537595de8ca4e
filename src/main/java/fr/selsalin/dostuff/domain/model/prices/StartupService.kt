/*
 * Pairs whether a startup service is supported with whether it is registered.
 */
package fr.selsalin.dostuff.domain.model.prices

data class StartupService(val supported: Boolean, val registered: Boolean)
