package fr.selsalin.dostuff.domain.usecase.jobxp

import fr.selsalin.dostuff.domain.repository.PreferencesRepository
import fr.selsalin.dostuff.domain.repository.PriceCatalogRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map

/**
 * Ce flux n'émet QUE lorsque le catalogue du serveur actif change (puis se remet à zéro au
 * changement de serveur, avec un drop(1) qui ignore la valeur actuelle).
 */
class ObserveCatalogueUpdatesUseCase(
    private val preferences: PreferencesRepository,
    private val catalog: PriceCatalogRepository,
) {
    /**
     * distinctUntilChanged stops unrelated preference edits from restarting the catalogue
     * subscription, and flatMapLatest cancels the previous server's one. A null server emits
     * nothing, and emissions carry only Unit.
     */
    operator fun invoke(): Flow<Unit> =
        preferences.observe()
            .map { it.gameServer }
            .distinctUntilChanged()
            .flatMapLatest { server ->
                if (server == null) emptyFlow()
                else catalog.observeCatalogue(server).drop(1).map { }
            }
}
