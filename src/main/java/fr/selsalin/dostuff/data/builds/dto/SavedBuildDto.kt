package fr.selsalin.dostuff.data.builds.dto

import kotlinx.serialization.Serializable

/** One saved build. */
@Serializable
data class SavedBuildDto(
    val id: String,
    val name: String,
    val level: Int,
    val breedId: Int,
    val female: Boolean,
    val scrolled: Map<Int, Int> = emptyMap(),
    val allocated: Map<Int, Int> = emptyMap(),
    val forgemagic: Map<Int, Int> = emptyMap(),
    val forges: Map<String, ItemForgeDto> = emptyMap(),
    val transcendences: Map<String, TranscendenceDto> = emptyMap(),
    val items: Map<String, List<Int?>> = emptyMap(),
    val savedAt: Long,
    val petLevel: Int? = null,
)
