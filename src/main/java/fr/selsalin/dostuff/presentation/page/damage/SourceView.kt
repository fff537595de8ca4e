package fr.selsalin.dostuff.presentation.page.damage

/** How the ranked sources are laid out: a list or a grid. */
enum class SourceView { LIST, GRID }
