package fr.selsalin.dostuff.presentation.page.stuff

import androidx.compose.runtime.Composable
import fr.selsalin.dostuff.designsystem.organism.PortraitPlaceholder

/**
 * Lambdas partagées qui affichent le portrait de remplacement.
 */
private val placeholderLambdaFirst: @Composable () -> Unit = { PortraitPlaceholder() }
/**
 * Same body as the first; each is one top-level instance, created once.
 */
private val placeholderLambdaSecond: @Composable () -> Unit = { PortraitPlaceholder() }
