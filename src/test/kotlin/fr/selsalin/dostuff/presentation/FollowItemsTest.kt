/*
 * Checks that followed item ids outlive a session. The first session follows items 1 and 2 and
 * then unfollows 1. A second session on the same home directory must read back only item 2. Each
 * SetFollowed is awaited before the next one, so the three changes happen in a fixed order.
 */
package fr.selsalin.dostuff.presentation

import fr.selsalin.dostuff.AppSession
import fr.selsalin.dostuff.await
import fr.selsalin.dostuff.presentation.page.encyclopedia.EncyclopediaAction
import fr.selsalin.dostuff.presentation.page.encyclopedia.EncyclopediaViewModel
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.test.Test

/** J10: following and unfollowing from the watchlist page, read back by the next session's page. */
class FollowItemsTest {
    /**
     * A field-injected temporary directory is shared by both sessions in the test, which is how
     * the second session sees what the first one stored.
     */
    @TempDir
    lateinit var home: Path

    @Test
    fun `followed items survive into the next session and an unfollowed one is gone`() {
        AppSession(home).use { session ->
            val page = session.viewModel<EncyclopediaViewModel>()
            // WatchlistShown is the first action in each session, sent before any follow change or
            // read-back.
            page.onAction(EncyclopediaAction.WatchlistShown)
            page.onAction(EncyclopediaAction.SetFollowed(1, true))
            page.state.await { 1 in it.followedItemIds }
            page.onAction(EncyclopediaAction.SetFollowed(2, true))
            page.state.await { 2 in it.followedItemIds }
            page.onAction(EncyclopediaAction.SetFollowed(1, false))
            // Exact set equality proves that the unfollow removed 1 without dropping 2.
            page.state.await { it.followedItemIds == setOf(2) }
        }
        AppSession(home).use { session ->
            val page = session.viewModel<EncyclopediaViewModel>()
            page.onAction(EncyclopediaAction.WatchlistShown)
            page.state.await { it.followedItemIds == setOf(2) }
        }
    }
}
