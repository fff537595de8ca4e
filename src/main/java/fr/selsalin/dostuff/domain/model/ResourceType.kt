package fr.selsalin.dostuff.domain.model

/** A type of resource and how many items it holds. */
public data class ResourceType(
    val id: Int,
    val name: String,
    val itemCount: Int,
)
