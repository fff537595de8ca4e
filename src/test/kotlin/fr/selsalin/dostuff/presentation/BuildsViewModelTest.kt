/*
 * Drives the builds page through one session. A build is saved directly through the save use case
 * before the page is created, and the page must list it. Duplicate must then add a second entry
 * with a derived name and the same level. Delete of the source must leave only the copy. Each
 * action is followed by a wait on the state before the next step.
 */
package fr.selsalin.dostuff.presentation

import fr.selsalin.dostuff.AppSession
import fr.selsalin.dostuff.await
import fr.selsalin.dostuff.domain.model.build.BuildDefinition
import fr.selsalin.dostuff.domain.model.build.SavedBuild
import fr.selsalin.dostuff.domain.usecase.builds.SaveBuildUseCase
import fr.selsalin.dostuff.presentation.page.builds.BuildsAction
import fr.selsalin.dostuff.presentation.page.builds.BuildsViewModel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.test.Test

/** J17: the "Mes builds" page duplicates a build under its copy name and deletes builds. */
class BuildsViewModelTest {
    @Test
    fun `duplicate adds a copy named after the source, delete removes the source`(@TempDir home: Path) {
        AppSession(home).use { session ->
            runBlocking { session.koin.get<SaveBuildUseCase>()(SavedBuild.of("b1", "Mon stuff", BuildDefinition(level = 120), 1)) }
            val page = session.viewModel<BuildsViewModel>()
            // Waiting for the pre-saved row makes sure the page has loaded before any action is
            // sent.
            page.state.await { it.builds.size == 1 }

            page.onAction(BuildsAction.Duplicate("b1"))
            // The copy's id is not known in advance, so it is taken as the one entry whose id
            // differs from the source.
            val copy = page.state.await { it.builds.size == 2 }.builds.single { it.id != "b1" }
            // The copy keeps the source level of 120 and takes the source name with " copie"
            // appended.
            kotlin.test.assertEquals("Mon stuff copie" to 120, copy.name to copy.level)

            page.onAction(BuildsAction.Delete("b1"))
            // Comparing the whole id list checks both that b1 is gone and that the copy was kept.
            page.state.await { state -> state.builds.map { it.id } == listOf(copy.id) }
        }
    }
}
