package fr.selsalin.dostuff.presentation.mvi

/**
 * Les « effets » : les événements à **usage unique** émis par le ViewModel vers la vue,
 * pour ce qui ne doit pas se rejouer à chaque re-composition. À distinguer de l'[UiState],
 * qui reflète un état rejouable.
 */
interface UiEffect
