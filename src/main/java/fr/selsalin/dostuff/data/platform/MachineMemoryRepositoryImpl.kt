package fr.selsalin.dostuff.data.platform

import fr.selsalin.dostuff.data.error.outcomeCatching
import fr.selsalin.dostuff.domain.common.DispatcherProvider
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.MachineMemory
import fr.selsalin.dostuff.domain.repository.MachineMemoryRepository
import java.nio.file.Path
import kotlinx.coroutines.withContext

// One-shot read of the meminfo file on the IO dispatcher, with failures mapped to an Outcome.
class MachineMemoryRepositoryImpl(
    private val dispatchers: DispatcherProvider,
    private val meminfo: Path = Path.of("/proc/meminfo"),
) : MachineMemoryRepository {

    /**
     * Reading the file blocks, so it runs on the IO dispatcher, and any exception from the read
     * becomes a failed Outcome instead of escaping.
     */
    override suspend fun read(): Outcome<MachineMemory> = withContext(dispatchers.io) {
        outcomeCatching { ProcMemInfo.read(meminfo) }
    }
}
