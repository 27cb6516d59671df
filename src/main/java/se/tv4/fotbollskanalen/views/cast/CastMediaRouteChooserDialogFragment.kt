/*
 * Subclass of the media route chooser dialog fragment that adds no behavior.
 */
package se.tv4.fotbollskanalen.views.cast

import androidx.mediarouter.app.MediaRouteChooserDialogFragment

class CastMediaRouteChooserDialogFragment : MediaRouteChooserDialogFragment()
