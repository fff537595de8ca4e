package fr.selsalin.dostuff.domain.model.prices.wire

import fr.selsalin.dostuff.domain.model.character.CharacterJob
import fr.selsalin.dostuff.domain.model.character.CharacterObservation

/**
 * Recognizes, by their shape alone, the character-state messages (jobs and inventory pods)
 * carried in an unwrapped envelope.
 */
object CharacterRecognizer {

    /** Tries the job shape first and only then the pod shape; `null` when neither matches. */
    fun recognize(message: AnyMessage): CharacterObservation? =
        recognizeJobs(message.payload) ?: recognizePods(message.payload)

    // ── Jobs ──

    /**
     * A job list is a repeated length-delimited field 2. Each list entry is `{id=1, experience=2,
     * level=5, levelFloorExperience=4, nextLevelFloorExperience=3}`; entries whose values do not
     * agree with the floor formula below are dropped.
     */
    private fun recognizeJobs(payload: ByteArray): CharacterObservation.Jobs? {
        val top = Protobuf.fields(payload) ?: return null
        val jobFrames = top.filter { it.number == 2 && it.isBytes }
        if (jobFrames.isEmpty()) return null
        // A failing entry drops only itself. The list is rejected only when every entry fails.
        val jobs = jobFrames.mapNotNull { decodeJob(it.bytes) }
        if (jobs.isEmpty()) return null
        return CharacterObservation.Jobs(jobs)
    }

    private fun decodeJob(bytes: ByteArray): CharacterJob? {
        val f = Protobuf.fields(bytes) ?: return null
        val id = f.varint(1)
        val experience = f.varint(2)
        val level = f.varint(5)
        // These ranges keep unrelated messages with varints at the same numbers from passing as
        // jobs.
        if (id == null || id <= 0 || id > 1000) return null
        if (level == null || level !in 1..200) return null

        // Example: level 3 gives a floor of 60 and a next floor of 120.
        val floor = levelFloorExperience(level)
        val next = levelFloorExperience(level + 1)
        val seenFloor = f.varint(4)
        val seenNext = f.varint(3)
        // Both floor fields are optional, but when present they must equal the formula.
        if (seenFloor != null && seenFloor != floor) return null
        if (seenNext != null && seenNext != next) return null

        // A missing experience defaults to the floor. Experience equal to the next floor is still
        // accepted.
        val xp = experience ?: floor
        if (xp < floor || xp > next) return null
        return CharacterJob(id.toInt(), level.toInt(), xp)
    }

    /**
     * Experience needed to reach [level], `10 * L * (L - 1)`, which is `0` at level `1`.
     */
    private fun levelFloorExperience(level: Long): Long = 10L * level * (level - 1)

    // ── Inventory pods ──

    private fun recognizePods(payload: ByteArray): CharacterObservation.Pods? {
        val f = Protobuf.fields(payload) ?: return null
        // Together with the two lookups below, this means the payload is exactly one varint field
        // 1 and one varint field 3.
        if (f.size != 2) return null
        val current = f.varint(1) ?: return null
        val max = f.varint(3) ?: return null
        // Example: 250 of 2,000 passes, but a max of 500 is rejected.
        if (max !in 1_000..1_000_000 || current !in 0..max) return null
        return CharacterObservation.Pods(current.toInt(), max.toInt())
    }

    /**
     * The first occurrence wins, and a same-numbered field of another wire type is skipped.
     */
    private fun List<Protobuf.Field>.varint(number: Int): Long? =
        firstOrNull { it.number == number && it.isVarint }?.value
}
