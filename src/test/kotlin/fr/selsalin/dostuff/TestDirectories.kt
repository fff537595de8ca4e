/*
 * Gives AppDirectories a Linux host whose XDG config, data and state variables and user home all
 * sit under `home`, so every path the program derives stays in the test's temporary directory. Any
 * other name answers null, as if unset. The companion is a DispatcherProvider on the standard
 * Default and IO dispatchers.
 */
package fr.selsalin.dostuff

import fr.selsalin.dostuff.data.storage.AppDirectories
import fr.selsalin.dostuff.domain.common.DispatcherProvider
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import java.nio.file.Path

/** The program's directories, all under [home], through AppDirectories' own environment. */
class TestDirectories(private val home: Path) : AppDirectories.Environment {
    override fun variable(name: String): String? = when (name) {
        "XDG_CONFIG_HOME" -> home.resolve("config").toString()
        "XDG_DATA_HOME" -> home.resolve("data").toString()
        "XDG_STATE_HOME" -> home.resolve("state").toString()
        else -> null
    }

    override fun property(name: String): String? = when (name) {
        "os.name" -> "Linux"
        "user.home" -> home.toString()
        else -> null
    }

    val directories get() = AppDirectories(environment = this)

    companion object : DispatcherProvider {
        override val default: CoroutineDispatcher = Dispatchers.Default
        override val io: CoroutineDispatcher = Dispatchers.IO
    }
}
