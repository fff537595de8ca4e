/*
 * Adapts AppUpdateService to the AppUpdateRepository interface; every member forwards straight to
 * the service and adds no state or call order of its own.
 */
package fr.selsalin.dostuff.data.update

import fr.selsalin.dostuff.domain.model.AppUpdate
import fr.selsalin.dostuff.domain.repository.AppUpdateRepository
import kotlinx.coroutines.flow.StateFlow

class AppUpdateRepositoryImpl(private val service: AppUpdateService) : AppUpdateRepository {
    /**
     * This is a getter, so each read returns the service's current flow.
     */
    override val state: StateFlow<AppUpdate> get() = service.state
    override suspend fun check() = service.check()
    override suspend fun download() = service.download()
    override suspend fun install() = service.install()
    override suspend fun dismiss() = service.dismiss()
}
