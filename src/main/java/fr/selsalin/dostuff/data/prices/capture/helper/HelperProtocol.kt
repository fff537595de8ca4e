package fr.selsalin.dostuff.data.prices.capture.helper

import fr.selsalin.dostuff.data.prices.capture.dto.CapturedJobDto
import fr.selsalin.dostuff.data.prices.capture.dto.CapturedOfferDto
import fr.selsalin.dostuff.data.prices.capture.dto.HelperMessageDto
import fr.selsalin.dostuff.domain.model.character.CharacterJob
import fr.selsalin.dostuff.domain.model.character.CharacterObservation
import fr.selsalin.dostuff.domain.model.prices.GameServer
import fr.selsalin.dostuff.domain.model.prices.ObservedOffer
import fr.selsalin.dostuff.domain.model.prices.PriceObservation
import fr.selsalin.dostuff.domain.model.prices.StatValue
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The wire format shared by the capture helper and the app: one JSON message per line.
 *
 * "observationOf" / "of" are pure translations between the backend [PriceObservation] and the
 * wire DTOs.
 */
object HelperProtocol {

    private val json = Json {
        // Unknown fields from a newer peer are skipped instead of failing the whole line.
        ignoreUnknownKeys = true
        // Null and default fields are left out, so small messages such as "alive" encode to just
        // their type.
        encodeDefaults = false
    }

    /**
     * Output is compact JSON with no newline, which keeps the one-message-per-line framing intact.
     */
    fun encode(message: HelperMessageDto): String = json.encodeToString(message)

    /** Parses one wire line. `null` for a malformed line, so peers ignore junk safely. */
    fun decode(line: String): HelperMessageDto? =
        try {
            json.decodeFromString<HelperMessageDto>(line)
        } catch (malformed: SerializationException) {
            null
        }

    fun alive(): HelperMessageDto = HelperMessageDto(type = "alive")

    fun status(message: String, interfaces: Int): HelperMessageDto =
        HelperMessageDto(type = "status", message = message, interfaces = interfaces)

    fun failed(message: String): HelperMessageDto =
        HelperMessageDto(type = "failed", message = message)

    /** The hello message carrying the given token. */
    fun hello(token: String): HelperMessageDto = HelperMessageDto(type = "hello", token = token)

    /** Translates a captured [PriceObservation] into its wire form, stamping the capture time. */
    fun of(observation: PriceObservation, server: GameServer?): HelperMessageDto =
        when (observation) {
            is PriceObservation.Catalogue -> HelperMessageDto(
                type = "catalogue",
                server = server?.id,
                capturedAt = observation.observedAtEpochMilli,
                averages = observation.averagesByItem,
            )
            is PriceObservation.Listing -> {
                // An empty offer list is sent as null so the field is left out; observationOf
                // turns a missing list back into an empty one.
                val offers = observation.offers.ifEmpty { null }
                // Stats are sent as a map, so if two stats share an effect id, only the last one
                // is kept.
                HelperMessageDto(
                    type = "listing",
                    server = server?.id,
                    capturedAt = observation.observedAtEpochMilli,
                    id = observation.itemId,
                    lots = observation.lots,
                    offers = offers?.map { offer ->
                        CapturedOfferDto(
                            unitPrice = offer.unitPrice,
                            stats = offer.stats.associate { it.effectId to it.value },
                        )
                    },
                )
            }
        }

    /** The character observation carried by a "character" message, or `null` if untranslatable. */
    fun characterOf(message: HelperMessageDto): CharacterObservation? =
        when (message.type) {
            "character" -> when {
                // Jobs are checked first, so a message that carries both jobs and pods yields only
                // Jobs.
                message.jobs != null -> CharacterObservation.Jobs(
                    message.jobs.map { CharacterJob(it.jobId, it.level, it.experience) })
                // Pods need both values; a message with only one of them yields null.
                message.podsMax != null && message.podsCurrent != null ->
                    CharacterObservation.Pods(current = message.podsCurrent, max = message.podsMax)
                else -> null
            }
            else -> null
        }

    /** Translates a character observation into its wire form. */
    fun ofCharacter(character: CharacterObservation): HelperMessageDto = when (character) {
        is CharacterObservation.Jobs -> HelperMessageDto(
            type = "character",
            jobs = character.jobs.map { CapturedJobDto(it.jobId, it.level, it.experience) },
        )
        is CharacterObservation.Pods -> HelperMessageDto(
            type = "character",
            podsCurrent = character.current,
            podsMax = character.max,
        )
    }

    /**
     * Decodes a wire message back to a [PriceObservation].
     * Returns `null` for a non-scrape message (hello/alive/status/failed) or an incomplete one.
     * [fallbackEpochMilli] stands in when the message carries no capture time.
     */
    fun observationOf(message: HelperMessageDto, fallbackEpochMilli: Long): PriceObservation? {
        // The peer's capture time wins; the fallback applies only when it is absent.
        val observedAt = message.capturedAt ?: fallbackEpochMilli
        return when (message.type) {
            "catalogue" -> message.averages?.let {
                PriceObservation.Catalogue(averagesByItem = it, observedAtEpochMilli = observedAt)
            }
            "listing" -> {
                // A listing without an id or lot count is dropped entirely, as is a catalogue
                // without averages.
                val id = message.id ?: return null
                val lots = message.lots ?: return null
                PriceObservation.Listing(
                    itemId = id,
                    lots = lots,
                    observedAtEpochMilli = observedAt,
                    offers = message.offers.orEmpty().map { offer ->
                        ObservedOffer(
                            unitPrice = offer.unitPrice,
                            stats = offer.stats.map { (effectId, value) ->
                                StatValue(effectId = effectId.toInt(), value = value.toInt())
                            },
                        )
                    },
                )
            }
            else -> null
        }
    }
}
