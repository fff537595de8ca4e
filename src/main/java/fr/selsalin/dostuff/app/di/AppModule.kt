package fr.selsalin.dostuff.app.di

import fr.selsalin.dostuff.data.di.dataModule
import fr.selsalin.dostuff.domain.common.Clock
import fr.selsalin.dostuff.domain.common.DispatcherProvider
import fr.selsalin.dostuff.domain.di.domainModule
import fr.selsalin.dostuff.presentation.di.presentationModule
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import org.koin.core.module.Module
import org.koin.dsl.module

/** Platform bindings: clock and coroutine dispatchers. */
val appPlatformModule: Module = module {
    single<Clock> { Clock.system }
    // Registered as a single, so all consumers share one provider.
    single<DispatcherProvider> {
        object : DispatcherProvider {
            override val default: CoroutineDispatcher = Dispatchers.Default
            override val io: CoroutineDispatcher = Dispatchers.IO
        }
    }
}

/** Entire application object graph. */
val appModule: Module = module {
    // Koin looks up definitions only when they are requested, so the order of these modules does
    // not matter for resolution.
    includes(domainModule, dataModule, presentationModule, appPlatformModule)
}
