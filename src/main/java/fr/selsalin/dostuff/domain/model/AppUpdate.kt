package fr.selsalin.dostuff.domain.model

/**
 * The live self-update state.
 *
 * @property phase what the update UI renders.
 * @property version the available version label, when known.
 * @property notes the release notes.
 * @property totalBytes total artifact size, 0 when unknown.
 * @property receivedBytes bytes downloaded so far.
 * @property error a human-readable error message, if any.
 */
data class AppUpdate(
    val phase: UpdatePhase = UpdatePhase.IDLE,
    val version: String? = null,
    val notes: String = "",
    val totalBytes: Long = 0,
    val receivedBytes: Long = 0,
    val error: String? = null,
    val notify: Boolean = false,
)
