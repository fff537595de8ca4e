package fr.selsalin.dostuff.domain.model

/** The result of the last update check: the upstream version seen and when it was checked. */
data class UpdateCheck(val upstreamVersion: String, val checkedAtEpochMilli: Long)
