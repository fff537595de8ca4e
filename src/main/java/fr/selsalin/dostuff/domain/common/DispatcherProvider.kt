package fr.selsalin.dostuff.domain.common

import kotlinx.coroutines.CoroutineDispatcher

/**
 * Le domaine demande des dispatchers abstraits au lieu d'importer
 * `kotlinx.coroutines.Dispatchers`.
 */
interface DispatcherProvider {
    /**
     * Implementations choose the concrete dispatchers; the domain only sees these two.
     */
    val default: CoroutineDispatcher
    val io: CoroutineDispatcher
}
