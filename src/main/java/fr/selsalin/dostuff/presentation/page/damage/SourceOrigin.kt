package fr.selsalin.dostuff.presentation.page.damage

/** Where a source comes from: carried, or held by an item. */
enum class SourceOrigin { CARRIED, ITEM }
