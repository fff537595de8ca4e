package fr.selsalin.dostuff.presentation.page.calculator

import androidx.compose.runtime.Immutable

/** Un objet externe, avec son détail et son état d'exclusion. */
@Immutable
data class ExternalItem(
    val itemId: Int,
    val name: String,
    val detail: String,
    val isExcluded: Boolean,
)
