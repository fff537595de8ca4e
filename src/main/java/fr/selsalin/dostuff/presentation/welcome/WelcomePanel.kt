package fr.selsalin.dostuff.presentation.welcome

/**
 * Le panneau de l'écran d'accueil actuellement affiché.
 */
enum class WelcomePanel { MAIN, LEGAL, CREDITS, ABOUT }
