package fr.selsalin.dostuff.app

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

/**
 * The [ViewModelStoreOwner] that scopes the view models of pages the user has visited.
 */
internal class PageModelOwner : ViewModelStoreOwner {
    /**
     * One store per owner; its view models live as long as this instance.
     */
    override val viewModelStore: ViewModelStore = ViewModelStore()
}
