package fr.selsalin.dostuff.data.encyclopedia.dto

import kotlinx.serialization.Serializable

/** A single member of a set, referenced only by its numeric id. */
@Serializable
data class SetMemberDto(val id: Int = 0)
