package fr.selsalin.dostuff.presentation.mvi

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update

/**
 * ViewModel MVI de base : un [state] observable, des [effects] à usage unique émis via un canal,
 * et un point d'entrée unique [onAction]. Chaque écran le spécialise avec ses types [S] et [A] ; ses effets sont des [UiEffect].
 *
 * Le `state` est un [StateFlow] (rejoué) ; les `effects` passent par un [Channel] pour ne pas être
 * rejoués à la re-composition.
 */
abstract class MviViewModel<S : UiState, A : UiAction>(initialState: S) : ViewModel() {

    private val mutableState = MutableStateFlow(initialState)

    /** L'état courant, observé par l'écran. */
    val state: StateFlow<S> = mutableState.asStateFlow()

    /**
     * The buffer holds effects sent while no one is collecting. receiveAsFlow hands each effect to
     * only one collector, so two collectors split the effects between them.
     */
    private val effectChannel = Channel<UiEffect>(Channel.BUFFERED)

    /** Les effets à usage unique. */
    val effects: Flow<UiEffect> = effectChannel.receiveAsFlow()

    /** Point d'entrée unique : l'écran émet toute intention utilisateur via ce callback. */
    abstract fun onAction(action: A)

    /** Met à jour l'état de façon atomique à partir de l'état courant. */
    fun updateState(transform: (S) -> S) {
        // update may run transform more than once under concurrent updates, so transform must have
        // no side effects.
        mutableState.update(transform)
    }

    /** L'état courant (lecture seule), pour décider d'une action selon l'état présent. */
    val currentState: S get() = mutableState.value

    /** Émet un effet à usage unique vers l'écran. */
    protected fun emitEffect(effect: UiEffect) {
        // trySend never suspends. If the buffer is full or the channel is closed, the effect is
        // silently dropped.
        effectChannel.trySend(effect)
    }

    override fun onCleared() {
        // Closing ends the effects flow for any collector still attached.
        effectChannel.close()
        super.onCleared()
    }
}
