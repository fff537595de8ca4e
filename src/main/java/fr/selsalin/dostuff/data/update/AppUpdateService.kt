/*
 * Checks a release endpoint for a newer installer for the current OS, downloads it with streamed
 * size and SHA-256 checks, and launches it, publishing every step as an AppUpdate StateFlow.
 * check, download and install all run through guarded, which moves work to the IO dispatcher,
 * skips the call while another step holds the mutex, and maps failures back to an earlier phase
 * with an error message. The expected order is check (which sets offer), then download (which
 * writes the installer and ready.json), then install. restore lets a later check rebuild READY
 * from ready.json, and dismiss records a version in dismissed.txt so check and restore start with
 * notify off for it.
 */
package fr.selsalin.dostuff.data.update

import fr.selsalin.dostuff.data.storage.AppDirectories
import fr.selsalin.dostuff.data.update.dto.AppAssetDto
import fr.selsalin.dostuff.data.update.dto.AppReleaseDto
import fr.selsalin.dostuff.domain.common.DispatcherProvider
import fr.selsalin.dostuff.domain.common.getOrNull
import fr.selsalin.dostuff.domain.model.AppUpdate
import fr.selsalin.dostuff.domain.model.UpdatePhase
import fr.selsalin.dostuff.domain.repository.AppInfoRepository
import fr.selsalin.dostuff.domain.repository.AppUpdateRepository

import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.time.Duration
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletionStage
import java.util.concurrent.Flow
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.future.await
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import io.github.oshai.kotlinlogging.KotlinLogging

private val logger = KotlinLogging.logger {}

/** Verified atomic downloader and strict OS installer launcher for DoStuff releases. */
class AppUpdateService(
    private val appInfo: AppInfoRepository,
    directories: AppDirectories,
    private val dispatchers: DispatcherProvider,
    private val origin: String = DEFAULT_ORIGIN,
    private val http: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(15))
        .followRedirects(HttpClient.Redirect.NEVER)
        .build(),
    private val launcher: (Path) -> Unit = ::launchInstaller,
) : AppUpdateRepository {
    /**
     * Holds the finished installers, the ready.json manifest of the last verified download, and
     * dismissed.txt.
     */
    private val directory = directories.dataDirectory.resolve("updates")
    private val manifest = directory.resolve("ready.json")
    private val dismissed = directory.resolve("dismissed.txt")
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Used only through tryLock in guarded, so a concurrent call returns at once instead of
     * queuing; dismiss never takes it.
     */
    private val mutex = Mutex()
    private val mutable = MutableStateFlow(AppUpdate())
    /**
     * Release from the last successful check or restore; download and install return silently
     * while it is null.
     */
    private var offer: AppReleaseDto? = null
    /**
     * Any OS whose name does not start with "windows" is treated as linux, which selects .deb
     * assets in validate.
     */
    private val platform = if (System.getProperty("os.name").lowercase(Locale.ROOT).startsWith("windows")) "windows" else "linux"

    override val state: StateFlow<AppUpdate> = mutable.asStateFlow()

    override suspend fun check() = guarded {
        val current = mutable.value
        // After an installer has been launched, further checks do nothing.
        if (current.phase == UpdatePhase.LAUNCHED) return@guarded
        // Runs before the network call so an earlier verified download can reappear as READY even
        // if the request then fails.
        restore()
        // READY is kept during the check so an already downloaded installer stays offered.
        if (mutable.value.phase != UpdatePhase.READY) mutable.update { it.copy(phase = UpdatePhase.CHECKING, error = null) }
        val request = HttpRequest.newBuilder(URI.create("$origin/releases/latest"))
            .timeout(Duration.ofSeconds(20)).header("Accept", "application/json").GET().build()
        val response = http.sendAsync(request, HttpResponse.BodyHandlers.ofString()).await()
        if (response.statusCode() == 404) {
            // A 404 means no release is published, which counts as being up to date unless a
            // download is ready.
            if (mutable.value.phase != UpdatePhase.READY) mutable.value = AppUpdate(phase = UpdatePhase.CURRENT)
            return@guarded
        }
        if (response.statusCode() != 200) throw IOException("Le service de mises à jour est indisponible (${response.statusCode()}).")
        val release = json.decodeFromString<AppReleaseDto>(response.body())
        // An unknown installed version is an error rather than a silent "current".
        val installed = appInfo.get().getOrNull()?.version ?: throw IOException("Version installée inconnue.")
        if (!release.published || !newer(release.version, installed)) {
            if (mutable.value.phase != UpdatePhase.READY) mutable.value = AppUpdate(phase = UpdatePhase.CURRENT)
            return@guarded
        }
        val asset = assetOf(release); validate(release, asset)
        // Same version and an equal asset while READY: only the notes are refreshed, so the
        // verified download is not thrown away.
        if (offer?.version == release.version && asset == offer?.let(::assetOf) && mutable.value.phase == UpdatePhase.READY) {
            offer = release; mutable.update { it.copy(notes = release.notes, error = null) }; return@guarded
        }
        offer = release
        // A dismissal made in the AVAILABLE phase is stored as "available:<version>"; a match
        // starts this offer with notify off.
        val defer = Files.exists(dismissed) && Files.readString(dismissed) == "available:${release.version}"
        mutable.value = AppUpdate(UpdatePhase.AVAILABLE, release.version, release.notes, totalBytes = asset.sizeBytes, notify = !defer)
    }

    override suspend fun download() = guarded {
        val release = offer ?: return@guarded
        val asset = assetOf(release); validate(release, asset)
        Files.createDirectories(directory)
        // The partial file is named per version and asset, and any leftover copy is removed before
        // the new body is written.
        val partial = directory.resolve(release.version + "-" + asset.fileName + ".part"); Files.deleteIfExists(partial)
        val target = targetOf(release, asset)
        // Notifications stay off while bytes arrive.
        mutable.update { it.copy(phase = UpdatePhase.DOWNLOADING, receivedBytes = 0, error = null, notify = false) }
        val digest = MessageDigest.getInstance("SHA-256")
        val request = HttpRequest.newBuilder(URI.create(asset.downloadUrl)).timeout(Duration.ofMinutes(30)).GET().build()
        // The wrapped file subscriber counts, hashes and reports each chunk as receivedBytes, so
        // the file is never reread for the hash.
        val pending = http.sendAsync(request) { ProgressSubscriber(partial, asset.sizeBytes, digest) { value -> mutable.update { it.copy(receivedBytes = value) } } }
        try {
            // Bounds the whole transfer at 30 minutes, in addition to the request timeout.
            val response = pending.orTimeout(30, TimeUnit.MINUTES).await()
            if (response.statusCode() != 200) throw IOException("Téléchargement refusé (${response.statusCode()}).")
            if (Files.size(partial) != asset.sizeBytes || hex(digest.digest()) != asset.sha256.lowercase(Locale.ROOT))
                throw IOException("Le fichier reçu est incomplet ou son empreinte SHA-256 est incorrecte. Réessaie le téléchargement.")
            // The installer takes its final name only after size and hash match; ready.json
            // follows through a temporary file and an atomic move, so restore never reads a
            // half-written manifest.
            Files.move(partial, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            val temporary = directory.resolve("ready.json.part")
            Files.writeString(temporary, json.encodeToString(release))
            Files.move(temporary, manifest, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            mutable.update { it.copy(phase = UpdatePhase.READY, receivedBytes = asset.sizeBytes, notify = true) }
        } finally {
            // Runs on every outcome; after a successful move the partial no longer exists and the
            // delete does nothing.
            pending.cancel(true); Files.deleteIfExists(partial)
        }
    }

    override suspend fun install() = guarded {
        if (mutable.value.phase != UpdatePhase.READY) return@guarded
        val release = offer ?: return@guarded
        val asset = assetOf(release); validate(release, asset); val target = targetOf(release, asset)
        mutable.update { it.copy(phase = UpdatePhase.INSTALLING, error = null) }
        // The file sat on disk since the download, so it is hashed again; on mismatch the manifest
        // is dropped and the phase returns to AVAILABLE so download can run again.
        if (!verified(target, asset)) {
            Files.deleteIfExists(manifest); mutable.update { it.copy(phase = UpdatePhase.AVAILABLE) }
            throw IOException("L’installateur a changé depuis son téléchargement. Télécharge-le à nouveau.")
        }
        // If the launcher throws, guarded turns INSTALLING back into READY.
        launcher(target)
        mutable.update { it.copy(phase = UpdatePhase.LAUNCHED, notify = false) }
    }

    /**
     * Not guarded, so it runs even while another step holds the mutex; the "ready:" or
     * "available:" prefix is what restore and check compare, respectively.
     */
    override suspend fun dismiss() = withContext(dispatchers.io) {
        Files.createDirectories(directory); val current = mutable.value
        Files.writeString(dismissed, if (current.phase == UpdatePhase.READY) "ready:${current.version}" else "available:${current.version}")
        mutable.update { it.copy(notify = false) }
    }

    private suspend fun guarded(operation: suspend () -> Unit) = withContext(dispatchers.io) {
        // A second concurrent call returns without doing anything and without an error.
        if (!mutex.tryLock()) return@withContext
        try { operation() }
        catch (cancelled: CancellationException) { mutable.update { it.copy(phase = if (it.phase == UpdatePhase.READY || it.phase == UpdatePhase.INSTALLING) UpdatePhase.READY else if (offer == null) UpdatePhase.IDLE else UpdatePhase.AVAILABLE) }; throw cancelled }
        catch (error: Exception) {
            logger.warn(error) { "App update step failed in phase ${mutable.value.phase}" }
            // For example, a hash mismatch during DOWNLOADING leaves phase AVAILABLE with the
            // exception message as error; require failures from validate are reported the same
            // way.
            mutable.update {
                it.copy(phase = when (it.phase) {
                    UpdatePhase.DOWNLOADING -> UpdatePhase.AVAILABLE
                    UpdatePhase.INSTALLING -> UpdatePhase.READY
                    // A failed check with no earlier offer falls back to IDLE.
                    UpdatePhase.CHECKING -> if (offer == null) UpdatePhase.IDLE else UpdatePhase.AVAILABLE
                    else -> it.phase
                }, error = error.message ?: "La mise à jour n’a pas abouti.")
            }
        } finally { mutex.unlock() }
    }

    private suspend fun restore() {
        // Only rebuilds state when nothing is offered in memory yet and a manifest exists.
        if (offer != null || !Files.exists(manifest)) return
        val release = try {
            json.decodeFromString<AppReleaseDto>(Files.readString(manifest)).also { validate(it, assetOf(it)) }
        } catch (e: Exception) {
            // An unreadable or invalid manifest is deleted and ignored.
            Files.deleteIfExists(manifest); return
        }
        // With the installed version unknown, the manifest is left in place for a later attempt.
        val installed = appInfo.get().getOrNull()?.version ?: return
        val asset = assetOf(release); validate(release, asset)
        // The manifest survives only if its version is still newer than the installed one and the
        // installer still matches size and hash, so it is deleted once that version is installed.
        if (newer(release.version, installed) && verified(targetOf(release, asset), asset)) {
            offer = release
            val defer = Files.exists(dismissed) && Files.readString(dismissed) == "ready:${release.version}"
            mutable.value = AppUpdate(UpdatePhase.READY, release.version, release.notes, totalBytes = asset.sizeBytes, receivedBytes = asset.sizeBytes, notify = !defer)
        } else Files.deleteIfExists(manifest)
    }

    /**
     * Picks the first installer asset for this platform and fails the step when there is none.
     */
    private fun assetOf(release: AppReleaseDto) = release.assets.firstOrNull { it.platform == platform && it.kind == "installer" }
        ?: throw IOException("Aucun installateur publié pour ce système.")
    /**
     * The final file is <version>-<fileName> in the updates directory, for example 1.4.0-app.msi.
     */
    private fun targetOf(release: AppReleaseDto, asset: AppAssetDto) = directory.resolve(release.version + "-" + asset.fileName)

    private fun validate(release: AppReleaseDto, asset: AppAssetDto) {
        require(Regex("""\d+\.\d+\.\d+""").matches(release.version)) { "Version de mise à jour invalide." }
        // Starts with a letter or digit, is at most 128 characters and contains no "..", so
        // resolving it stays inside the updates directory.
        require(Regex("""[a-zA-Z0-9][a-zA-Z0-9._-]{0,127}""").matches(asset.fileName) && !asset.fileName.contains("..")) { "Nom d’installateur invalide." }
        require(asset.fileName.endsWith(if (platform == "windows") ".msi" else ".deb")) { "Format d’installateur invalide." }
        // Size must lie between 1 byte and 2 GiB; the hash must be 64 hex characters in either
        // case, since comparisons lowercase it.
        require(asset.sizeBytes in 1L..2L * 1024 * 1024 * 1024 && Regex("""[a-fA-F0-9]{64}""").matches(asset.sha256)) { "Métadonnées d’installateur invalides." }
        val downloaded = URI.create(asset.downloadUrl); val trusted = URI.create(origin)
        // The download must share scheme and authority with the origin, carry no user info, query
        // or fragment, and use exactly the path /downloads/<version>/<fileName>.
        require(downloaded.scheme == trusted.scheme && downloaded.authority == trusted.authority && downloaded.userInfo == null &&
            downloaded.fragment == null && downloaded.query == null && downloaded.path == "/downloads/${release.version}/${asset.fileName}") { "Origine du téléchargement refusée." }
        require(downloaded.scheme == "https" || trusted.host in listOf("127.0.0.1", "localhost")) { "Le téléchargement doit utiliser HTTPS." }
    }

    private fun verified(file: Path, asset: AppAssetDto): Boolean {
        // The cheap size check comes first, so a wrong-size file is never hashed.
        if (!Files.isRegularFile(file) || Files.size(file) != asset.sizeBytes) return false
        val digest = MessageDigest.getInstance("SHA-256"); Files.newInputStream(file).use { input ->
            val buffer = ByteArray(128 * 1024); while (true) { val count = input.read(buffer); if (count < 0) break; digest.update(buffer, 0, count) }
        }
        return hex(digest.digest()) == asset.sha256.lowercase(Locale.ROOT)
    }

    /**
     * Compares three numeric parts after an optional leading "v"; anything else, or equal
     * versions, gives false. Example: 1.10.0 against 1.9.3 first differs at 10 > 9, so true.
     */
    private fun newer(remote: String, installed: String): Boolean {
        val left = remote.removePrefix("v").split(".").map { it.toLongOrNull() ?: return false }
        val right = installed.removePrefix("v").split(".").map { it.toLongOrNull() ?: return false }
        if (left.size != 3 || right.size != 3) return false
        return left.zip(right).firstOrNull { it.first != it.second }?.let { it.first > it.second } ?: false
    }

    /**
     * Counts and hashes every chunk before passing it to the file subscriber that writes the body.
     */
    private class ProgressSubscriber(
        file: Path, private val expected: Long, private val digest: MessageDigest, private val progress: (Long) -> Unit,
    ) : HttpResponse.BodySubscriber<Path> {
        private val delegate = HttpResponse.BodySubscribers.ofFile(file); private var received = 0L; private var subscription: Flow.Subscription? = null
        override fun getBody(): CompletionStage<Path> = delegate.body
        override fun onSubscribe(value: Flow.Subscription) { subscription = value; delegate.onSubscribe(value) }
        override fun onNext(buffers: List<ByteBuffer>) {
            // The read-only view has its own position, so hashing does not consume the bytes the
            // delegate still has to write.
            for (buffer in buffers) { received += buffer.remaining(); digest.update(buffer.asReadOnlyBuffer()) }
            // Once the total exceeds the announced size, the transfer is cancelled and the body
            // fails without writing that chunk.
            if (received > expected) { subscription?.cancel(); delegate.onError(IOException("Le fichier dépasse la taille annoncée.")); return }
            // Progress is reported from the HTTP client's thread after each chunk is handed to the
            // file writer.
            delegate.onNext(buffers); progress(received)
        }
        override fun onError(error: Throwable) = delegate.onError(error)
        override fun onComplete() = delegate.onComplete()
    }

    companion object {
        /** Used when [RELEASES_URL_PROPERTY] is unset or blank. */
        const val DEFAULT_ORIGIN: String = "https://api.example"

        /** System property that overrides [DEFAULT_ORIGIN]. */
        const val RELEASES_URL_PROPERTY: String = "dostuff.releases.url"

        /**
         * Trims whitespace and trailing slashes so "$origin/releases/latest" gets a single slash;
         * an unset or blank property yields DEFAULT_ORIGIN.
         */
        fun configuredOrigin(): String = System.getProperty(RELEASES_URL_PROPERTY)
            ?.trim()
            ?.trimEnd('/')
            ?.takeIf { it.isNotEmpty() }
            ?: DEFAULT_ORIGIN

        /**
         * Two lowercase hex digits per byte, matching the lowercased sha256 it is compared to.
         */
        private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
        private fun launchInstaller(file: Path) {
            val name = System.getProperty("os.name").lowercase(Locale.ROOT)
            logger.info { "Launching the installer $file" }
            // Windows runs msiexec with /i; elsewhere xdg-open hands the .deb to the desktop's
            // default handler.
            val process = if (name.startsWith("windows")) ProcessBuilder("msiexec.exe", "/i", file.toAbsolutePath().toString()).start()
            else ProcessBuilder("xdg-open", file.toAbsolutePath().toString()).start()
            // Waits up to 1.2 seconds; only a process that has exited by then with a non-zero code
            // counts as a failure, while one still running is treated as launched.
            if (process.waitFor(1200, TimeUnit.MILLISECONDS) && process.exitValue() != 0)
                throw IOException("L’installateur n’a pas pu être lancé (${process.exitValue()}).")
        }
    }
}
