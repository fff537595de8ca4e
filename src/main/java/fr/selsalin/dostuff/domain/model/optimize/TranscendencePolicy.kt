package fr.selsalin.dostuff.domain.model.optimize

/**
 * Transcendence policy. It is off by default.
 */
data class TranscendencePolicy(
    val isEnabled: Boolean = false,
) {
    companion object {
        /**
         * Equal to TranscendencePolicy(), so == comparisons against it work.
         */
        val Disabled: TranscendencePolicy = TranscendencePolicy()
    }
}
