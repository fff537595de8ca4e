package fr.selsalin.dostuff.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner

/**
 * Remembers an app-level store for page models.
 * The store is cleared when it leaves composition.
 */
@Composable
fun rememberSharedPageModels(): ViewModelStoreOwner {
    // remember keeps one owner across recompositions, so page models survive until this call
    // leaves composition.
    val owner = remember { PageModelOwner() }

    DisposableEffect(owner) {
        onDispose {
            // Clearing the store releases every page model it holds; otherwise they would outlive
            // the composition.
            owner.viewModelStore.clear()
        }
    }

    return owner
}

/** Provides the given store as [LocalViewModelStoreOwner] to [content]. */
@Composable
fun SharedPageModels(
    owner: ViewModelStoreOwner,
    content: @Composable () -> Unit
) {
    CompositionLocalProvider(LocalViewModelStoreOwner provides owner, content = content)
}
