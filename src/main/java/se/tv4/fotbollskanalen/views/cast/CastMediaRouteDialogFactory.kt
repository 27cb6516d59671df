/*
 * Media route dialog factory whose route chooser opens as CastMediaRouteChooserDialogFragment
 * instead of the library's default chooser fragment.
 */
package se.tv4.fotbollskanalen.views.cast

import androidx.mediarouter.app.MediaRouteChooserDialogFragment
import androidx.mediarouter.app.MediaRouteDialogFactory

class CastMediaRouteDialogFactory : MediaRouteDialogFactory() {
    override fun onCreateChooserDialogFragment(): MediaRouteChooserDialogFragment {
        return CastMediaRouteChooserDialogFragment()
    }
}
