package fr.selsalin.dostuff.data.realtime

import com.hivemq.client.mqtt.MqttClient
import com.hivemq.client.mqtt.MqttGlobalPublishFilter
import com.hivemq.client.mqtt.datatypes.MqttQos
import com.hivemq.client.mqtt.mqtt5.Mqtt5AsyncClient
import fr.selsalin.dostuff.domain.common.DispatcherProvider
import fr.selsalin.dostuff.domain.repository.PreferencesRepository
import fr.selsalin.dostuff.domain.repository.RealtimeRepository
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.flow.shareIn

/**
 * WebSocket MQTT (DoStuff Realtime) : tables de prix serveur + version des releases.
 * Connexion partagée qui suit le serveur Game de l'utilisateur. On s'abonne à
 * `releases/current` et, si la synchro des prix est active, à `prices/{server}`,
 * sous le préfixe `dostuff/v2/`.
 */
class RealtimeRepositoryImpl(
    private val preferences: PreferencesRepository,
    dispatchers: DispatcherProvider,
    private val host: String = configuredHost(),
) : RealtimeRepository {

    /** Notifications de la connexion courante, partagées entre les abonnés. Changer de
     * serveur, ou activer/désactiver la synchro des prix, relance la connexion. */
    private val notifications: SharedFlow<String> = preferences.observe()
        .map { if (it.priceSync) it.gameServer?.id else null }
        .distinctUntilChanged()
        .flatMapLatest { serverId -> connection(serverId) }
        .shareIn(
            scope = CoroutineScope(SupervisorJob() + dispatchers.io),
            started = SharingStarted.WhileSubscribed(5_000),
        )

    /**
     * Nothing is replayed, so a new collector sees only later topics; the connection survives 5 s
     * after the last collector leaves.
     */
    override fun events(): Flow<String> = notifications

    /** Une connexion MQTT pour un serveur Game, qui se réabonne à chaque connexion et
     * est rejouée après une erreur. Fermée quand le collecteur se replie. */
    private fun connection(serverId: Int?): Flow<String> = callbackFlow {
        // Declared before assignment so the connected listener can refer to the client it belongs
        // to; that listener runs only after connecting, by which point `client` is set.
        lateinit var client: Mqtt5AsyncClient
        client = MqttClient.builder()
            .useMqttVersion5()
            .identifier("dostuff-${UUID.randomUUID()}")
            .serverHost(host)
            .serverPort(SERVER_PORT)
            .sslWithDefaultConfig()
            .webSocketWithDefaultConfig()
            .automaticReconnectWithDefaultConfig()
            .addConnectedListener {
                // Runs on every connection, including automatic reconnects, so subscriptions are
                // re-sent each time. With a null serverId, only the releases topic is subscribed.
                listOfNotNull(
                    "dostuff/v2/releases/current",
                    serverId?.let { id -> "dostuff/v2/prices/$id" },
                ).forEach { filter ->
                    client.subscribeWith()
                        .topicFilter(filter)
                        .qos(MqttQos.AT_LEAST_ONCE)
                        .send()
                        // Un abonnement rejeté ferme le flow.
                        .whenComplete { _, cause -> cause?.let { close(it) } }
                }
            }
            .buildAsync()

        // Registered before connecting so no publish is missed. Only the topic is emitted, not the
        // payload. The `trySend` result is ignored, so a message is dropped when the channel
        // buffer is full.
        client.publishes(MqttGlobalPublishFilter.ALL) { message ->
            trySend(message.topic.toString())
        }
        client.connectWith()
            .keepAlive(60)
            .send()
            // Une connexion refusée ferme le flow, ce qui déclenche `retryWhen`.
            .whenComplete { _, cause -> cause?.let { close(it) } }

        // Also runs after `close(cause)`, so a failed attempt disconnects before `retryWhen`
        // builds a new client.
        awaitClose { client.disconnect() }
    }.retryWhen { cause, _ ->
        // L'annulation de coroutine n'est pas une coupure réseau : ne pas rejouer.
        if (cause is CancellationException) {
            false
        } else {
            // Retries have no limit, one attempt every 5 s.
            delay(5_000)
            true
        }
    }

    companion object {
        private const val SERVER_HOST = "mqtt-broker.example"
        private const val SERVER_PORT = 443

        /** System property that overrides [SERVER_HOST] (a host name only, the port stays 443). */
        const val HOST_PROPERTY: String = "dostuff.mqtt.host"

        /** The system property wins, the built-in host applies otherwise. Blank values are absent. */
        fun configuredHost(): String = System.getProperty(HOST_PROPERTY)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: SERVER_HOST
    }
}
