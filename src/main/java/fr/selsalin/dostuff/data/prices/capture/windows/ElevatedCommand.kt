package fr.selsalin.dostuff.data.prices.capture.windows

import fr.selsalin.dostuff.domain.common.Outcome

/** Runs an executable elevated (`runas`), hidden and waited for. */
fun interface ElevatedCommand {
    /**
     * Both values go to ShellExecuteEx unchanged: file as the executable, parameters as its single
     * command-line string.
     */
    fun run(file: String, parameters: String): Outcome<Unit>
}
