package fr.selsalin.dostuff.designsystem.organism

import androidx.compose.runtime.Immutable

/** Une entrée de sélection : deux niveaux de texte + des plages de surlignage. */
@Immutable
data class SelectOption(
    val id: String,
    val name: String,
    val detail: String,
    val highlights: List<IntRange> = emptyList(),
    val iconBytes: ByteArray? = null,
)
