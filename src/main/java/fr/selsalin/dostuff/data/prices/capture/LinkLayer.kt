package fr.selsalin.dostuff.data.prices.capture

/**
 * One supported framing format for captured packets.
 */
enum class LinkLayer(val dataLinkTypes: Set<Int>) {
    /**
     * Values are pcap link-layer header types; several numbers may share one framing.
     */
    ETHERNET(setOf(1)),

    NULL_LOOPBACK(setOf(0, 108)),

    RAW_IP(setOf(12, 14, 101)),

    LINUX_COOKED(setOf(113));

    companion object {
        /** Finds the link layer for a data link type, or null if none matches. */
        fun fromDataLinkType(dataLinkType: Int): LinkLayer? =
            entries.firstOrNull { dataLinkType in it.dataLinkTypes }
    }
}
