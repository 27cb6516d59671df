/*
 * Producer that always returns the Fragment it was built with.
 */
package se.tv4.fotbollskanalen.views.page

import androidx.fragment.app.Fragment

class PlayerPageSpecialInlinedViewModelsDefaultClosure(private val thisViewModels: Fragment) : () -> Fragment {
    override fun invoke(): Fragment = thisViewModels
}
