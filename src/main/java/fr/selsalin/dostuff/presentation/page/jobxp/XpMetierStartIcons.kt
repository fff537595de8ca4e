/*
 * Suspends while the view model loads profession icons through loadProfessionIcons.
 */
package fr.selsalin.dostuff.presentation.page.jobxp

internal suspend fun XpMetierViewModel.loadIconsOnStart() {
    loadProfessionIcons()
}
