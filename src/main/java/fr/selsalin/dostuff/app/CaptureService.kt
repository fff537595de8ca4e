package fr.selsalin.dostuff.app

import fr.selsalin.dostuff.data.prices.capture.CaptureStatusFile
import fr.selsalin.dostuff.data.prices.capture.mapper.CaptureStatusMapper
import fr.selsalin.dostuff.domain.common.Clock
import fr.selsalin.dostuff.domain.model.character.CharacterObservation
import fr.selsalin.dostuff.domain.model.prices.CaptureState
import fr.selsalin.dostuff.domain.model.prices.GameServer
import fr.selsalin.dostuff.domain.model.prices.PriceObservation
import fr.selsalin.dostuff.domain.repository.PreferencesRepository
import fr.selsalin.dostuff.domain.repository.PriceStatusRepository
import fr.selsalin.dostuff.domain.usecase.prices.RunPriceContributionUseCase
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.IOException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

private val logger = KotlinLogging.logger {}

/**
 * The headless capture service: runs the price contribution for as long as the process lives and
 * writes every capture state to `capture-status.json` through [statusFile], which the window app
 * shows in Settings. The file is removed when the service ends.
 */
class CaptureService(
    private val preferencesRepository: PreferencesRepository,
    private val runPriceContribution: RunPriceContributionUseCase,
    private val priceStatusRepository: PriceStatusRepository,
    private val statusFile: CaptureStatusFile,
    private val clock: Clock,
    /** The command line of this process, for the log; null when the platform does not report it. */
    private val processIdentifier: String?,
    private val onPricesUpdated: (GameServer, PriceObservation) -> Unit,
    private val onCharacterObserved: (CharacterObservation) -> Unit,
) {
    suspend fun run() {
        val preferences = preferencesRepository.observe().first()
        logger.info {
            "Capture service running as ${processIdentifier ?: "an unknown command"}; price contribution " +
                "${if (preferences.priceContribution) "on" else "off"}, server ${preferences.gameServer?.id ?: "not chosen"}"
        }
        try {
            coroutineScope {
                // The status flow starts with Off, so the file exists from the start.
                val mirror = launch { priceStatusRepository.observeCapture().collect(::write) }
                try {
                    runPriceContribution(
                        onObservation = { server, observation -> onPricesUpdated(server, observation) },
                        onCharacter = { observation -> onCharacterObserved(observation) },
                    )
                } finally {
                    mirror.cancel()
                }
            }
        } finally {
            // A stopped service leaves no state behind for Settings to show as current.
            statusFile.remove()
        }
    }

    private fun write(state: CaptureState) {
        try {
            statusFile.write(CaptureStatusMapper.toDto(state, clock.nowEpochMilli()))
        } catch (failure: IOException) {
            logger.warn(failure) { "The capture status could not be written" }
        }
    }
}
