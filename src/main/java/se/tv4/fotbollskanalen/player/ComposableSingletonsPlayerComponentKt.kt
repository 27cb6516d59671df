/*
 * Holds one reusable composable row-scope lambda that draws the picture-in-picture icon tinted
 * white.
 */
package se.tv4.fotbollskanalen.player

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource

import se.tv4.fotbollskanalen.R

// Set of Composable functions/lambdas produced by Compose compiler plugin
internal object ComposableSingletonsPlayerComponentKt {
    /**
     * With a null contentDescription, accessibility services treat the image as decorative. The
     * white tint replaces the drawable's own colours.
     */
    internal val lambda_1904560212: @Composable RowScope.() -> Unit = {
        Image(
            painter = painterResource(R.drawable.picture_in_picture),
            contentDescription = null,
            colorFilter = ColorFilter.tint(Color.White)
        )
    }
}
