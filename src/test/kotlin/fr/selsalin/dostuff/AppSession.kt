package fr.selsalin.dostuff

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import fr.selsalin.dostuff.app.di.appModule
import fr.selsalin.dostuff.data.storage.AppDirectories
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import java.nio.file.Path
import java.util.concurrent.Executors

/**
 * The program's own Koin graph on the directories of [home], every host on the loopback ([hosts]
 * overrides `dostuff.gamedata.url` / `dostuff.prices.url` / `dostuff.releases.url`; the rest point at
 * a closed port). Main is one real thread, as in the window, since the repositories work on real
 * IO threads and the view models' delays run in real time.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class AppSession(home: Path, hosts: Map<String, String> = emptyMap()) : AutoCloseable {
    private val main = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    private val previous = HOSTS.associateWith { System.getProperty(it) }
    private val viewModels = mutableListOf<ViewModel>()
    val koin: Koin

    init {
        HOSTS.forEach { System.setProperty(it, hosts[it] ?: "http://127.0.0.1:9") }
        Dispatchers.setMain(main)
        koin = startKoin {
            modules(appModule, module { single<AppDirectories> { TestDirectories(home).directories } })
        }.koin
    }

    /** A fresh view model from the graph, its coroutines ended on [close]. */
    inline fun <reified T : ViewModel> viewModel(): T = koin.get<T>().also(::track)

    fun track(viewModel: ViewModel) { viewModels += viewModel }

    override fun close() {
        viewModels.forEach { it.viewModelScope.cancel() }
        stopKoin()
        Dispatchers.resetMain()
        main.close()
        previous.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) }
    }

    companion object {
        val HOSTS = listOf("dostuff.gamedata.url", "dostuff.prices.url", "dostuff.releases.url")
    }
}

/** Waits, in real time, for a state that meets [predicate]. */
fun <S> StateFlow<S>.await(predicate: (S) -> Boolean): S = runBlocking { withTimeout(30_000) { first(predicate) } }
