package fr.selsalin.dostuff.presentation.mvi

/**
 * L'état d'un écran, exposé par le ViewModel via un `StateFlow` immuable. La vue n'est
 * qu'une image de cet état.
 */
interface UiState
