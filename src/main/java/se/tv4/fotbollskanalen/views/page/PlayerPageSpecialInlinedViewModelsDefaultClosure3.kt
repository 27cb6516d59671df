/*
 * Supplies the ViewModelStore of a lazily resolved owner; the first invoke forces the Lazy.
 */
package se.tv4.fotbollskanalen.views.page

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

class PlayerPageSpecialInlinedViewModelsDefaultClosure3(private val ownerDelegate: Lazy<ViewModelStoreOwner>) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = ownerDelegate.value.viewModelStore
}
