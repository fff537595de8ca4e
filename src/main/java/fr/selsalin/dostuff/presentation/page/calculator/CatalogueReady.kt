package fr.selsalin.dostuff.presentation.page.calculator

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Etat "pret" du catalogue, tel qu'expose dans l'etat de l'ecran. */
internal fun Flow<CalculatorUiState>.catalogueReady(): Flow<Boolean> = map { it.isCatalogueReady }
