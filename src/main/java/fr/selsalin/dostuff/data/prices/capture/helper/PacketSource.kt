package fr.selsalin.dostuff.data.prices.capture.helper

/** A possible family of readers; [open] returns the readers it provides. */
interface PacketSource {
    /**
     * The returned readers are AutoCloseable, so the receiver must close each one.
     */
    fun open(): List<PacketReader>
}
