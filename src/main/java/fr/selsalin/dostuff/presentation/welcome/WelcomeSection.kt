package fr.selsalin.dostuff.presentation.welcome

/** Une clause des informations légales : son titre, puis son texte. */
data class WelcomeSection(
    val title: String,
    val body: String,
)
