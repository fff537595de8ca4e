package fr.selsalin.dostuff.app

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import fr.selsalin.dostuff.presentation.navigation.Destination

/**
 * État de navigation applicatif au niveau racine.
 *
 * Conserve la route de la page principale et la liste des pages séparées ouvertes.
 */
@Stable
internal class AppNavigationState {
    var mainRoute by mutableStateOf(PageRoute(Destination.Default))
        private set

    /**
     * Numéro de la dernière requête de navigation dirigée vers la page principale.
     */
    var mainFocusRequest by mutableStateOf(0L)
        private set

    var separatePages by mutableStateOf<List<SeparatePageState>>(emptyList())
        private set

    /**
     * Shared by every navigation method and only ever incremented, so each request gets a number
     * larger than all earlier ones.
     */
    private var nextRequest = 0L

    /**
     * Accepts an id only if it is greater than the last one consumed for that destination. After
     * consuming 5, ids 5 and 3 return false and 6 returns true.
     */
    fun consumeRequest(destination: Destination, requestId: Long): Boolean {
        val consumed = consumedRequests[destination]
        if (consumed != null && requestId <= consumed) return false

        // Chaque destination ne consomme qu'une fois un numéro de requête.
        consumedRequests[destination] = requestId
        return true
    }

    // Dernier numéro de requête consommé par destination.
    private val consumedRequests = mutableMapOf<Destination, Long>()

    fun selectMain(destination: Destination) {
        mainRoute = PageRoute(destination, requestId = ++nextRequest)
    }

    fun openSeparate(destination: Destination) {
        val request = ++nextRequest
        // At most one separate page exists per destination. Reopening it only bumps its request
        // number and keeps its current route.
        val existing = separatePages.any { it.route.destination == destination }
        separatePages = if (existing) {
            separatePages.map { page ->
                if (page.route.destination == destination) page.copy(focusRequest = request) else page
            }
        } else {
            separatePages + SeparatePageState(PageRoute(destination), request)
        }
    }

    /**
     * Reçoit une navigation vers une destination.
     *
     * Si la destination est déjà ouverte en page séparée, son contenu est remplacé sur place.
     * Sinon, la route remplace celle de la page principale, qui reçoit une demande de focus.
     */
    fun navigate(destination: Destination, openBuildId: String?) {
        val request = ++nextRequest
        val route = PageRoute(destination, openBuildId, request)
        val existing = separatePages.any { it.route.destination == destination }
        if (existing) {
            separatePages = separatePages.map { page ->
                if (page.route.destination == destination) {
                    // The route and request number are replaced together, so the page shows the
                    // new build id.
                    SeparatePageState(route, request)
                } else {
                    page
                }
            }
        } else {
            mainRoute = route
            // Set only when the main page takes the route. Separate pages receive no focus
            // request.
            mainFocusRequest = request
        }
    }

    fun closeSeparate(destination: Destination) {
        // Does nothing if no separate page has this destination.
        separatePages = separatePages.filterNot { it.route.destination == destination }
    }
}
