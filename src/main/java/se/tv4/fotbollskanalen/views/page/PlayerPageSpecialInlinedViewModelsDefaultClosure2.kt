/*
 * Wraps a producer and casts its result to ViewModelStoreOwner, throwing ClassCastException if the
 * result is not one.
 */
package se.tv4.fotbollskanalen.views.page

import androidx.lifecycle.ViewModelStoreOwner

class PlayerPageSpecialInlinedViewModelsDefaultClosure2(private val ownerProducer: () -> Any) : () -> ViewModelStoreOwner {
    override fun invoke(): ViewModelStoreOwner = ownerProducer() as ViewModelStoreOwner
}
