package fr.selsalin.dostuff.domain.model

/** Vue globale des données embarquées, catalogue et client installé mêlés. */
data class GameDataStatus(
    val cataloguePath: String,
    val catalogueBytes: Long,
    private val catalogueItemCount: Int,
    val schemaVersion: Long,
    val synchronizedVersion: String?,
    val lastCheck: UpdateCheck?,
    val installation: GameInstallation?,
) {
    val hasCatalogue: Boolean get() = catalogueItemCount > 0

    /** Vrai si la version amont diffère de celle synchronisée ici ; null si l'une des deux est inconnue. */
    val hasUpdate: Boolean?
        get() {
            val upstream = lastCheck?.upstreamVersion ?: return null
            // The synchronized version counts as unknown while the catalogue holds no items, so an
            // empty catalogue never reports an update.
            val local = synchronizedVersion?.takeIf { hasCatalogue } ?: return null
            return upstream != local
        }
}
