package fr.selsalin.dostuff.presentation.mvi

/**
 * Une intention utilisateur sur un écran. Le ViewModel n'expose pas des fonctions éparses
 * mais UN unique point d'entrée `onAction(action)` : la vue émet une action, le ViewModel
 * la traite.
 */
interface UiAction
