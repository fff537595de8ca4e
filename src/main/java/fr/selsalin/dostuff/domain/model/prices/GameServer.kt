/*
 * Fixed set of game servers, each pairing a numeric id with a display label and a mono-account
 * flag.
 */
package fr.selsalin.dostuff.domain.model.prices

enum class GameServer(val id: Int, val label: String, val isMonoAccount: Boolean) {

    OMBRE(50, "Ombre", false),
    TAL_KASHA(290, "Tal Kasha", false),
    IMAGIRO(291, "Imagiro", false),
    ORUKAM(292, "Orukam", false),
    TYLEZIA(293, "Tylezia", false),
    HELL_MINA(294, "Hell Mina", false),
    DRACONIROS(295, "Draconiros", true),
    RAFAL(350, "Rafal", false),
    BRIAL(351, "Brial", false),
    SALAR(352, "Salar", false),
    DAKAL(353, "Dakal", true),
    MIKHAL(354, "Mikhal", true),
    KOURIAL(355, "Kourial", true),
    SHUKRUTE(800, "Shukrute", false);

    companion object {
        /**
         * Linear scan over entries; an id that matches no server, such as 0, yields null rather
         * than throwing.
         */
        fun byId(id: Int): GameServer? = entries.firstOrNull { it.id == id }
    }
}
