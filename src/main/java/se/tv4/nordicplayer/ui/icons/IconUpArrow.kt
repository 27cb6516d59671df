/*
 * Builds an upward chevron icon as a 32 by 32 vector made of one white, even-odd-filled path, and
 * provides a preview of it. The public getter checks a private nullable backing field, builds the
 * ImageVector on first access, and returns that cached instance on every later read. The preview
 * composable places the icon on a white square through the Material3 Icon composable.
 */
package se.tv4.nordicplayer.ui.icons

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

/**
 * The first read constructs and stores the vector, and later reads skip the builder entirely.
 */
val IconUpArrow: ImageVector
    get() {
        if (_IconUpArrow != null) {
            return _IconUpArrow!!
        }
        // The 32 dp default size matches the 32 unit viewport, so one path unit is one dp at
        // default size.
        _IconUpArrow = ImageVector.Builder(
            name = "UpArrow",
            defaultWidth = 32.dp,
            defaultHeight = 32.dp,
            viewportWidth = 32f,
            viewportHeight = 32f
        ).apply {
            // The stroke is null, so the stroke width, cap, join and miter values have no visible
            // effect and only the fill draws.
            path(
                fill = SolidColor(Color(0xFFFFFFFF)),
                fillAlpha = 1.0f,
                stroke = null,
                strokeAlpha = 1.0f,
                strokeLineWidth = 1.0f,
                strokeLineCap = StrokeCap.Butt,
                strokeLineJoin = StrokeJoin.Miter,
                strokeLineMiter = 1.0f,
                pathFillType = PathFillType.EvenOdd
            ) {
                // The path starts beside the apex, rounds over the tip near (16, 10.5), runs down
                // the right arm, rounds its end, returns to the inner notch, goes out to the left
                // arm, rounds it, and closes. It is symmetric about x = 16.
                moveTo(15.0572f, 11.057f)
                curveTo(15.5779f, 10.5363f, 16.4221f, 10.5363f, 16.9428f, 11.057f)
                lineTo(24.9428f, 19.057f)
                curveTo(25.4635f, 19.5777f, 25.4635f, 20.4219f, 24.9428f, 20.9426f)
                curveTo(24.4221f, 21.4633f, 23.5779f, 21.4633f, 23.0572f, 20.9426f)
                // The inner notch sits about 2.83 units below the outer apex. Along 45 degree arms
                // that gives each arm a thickness of 2.83 / sqrt(2), which is about 2 units.
                lineTo(16f, 13.8855f)
                lineTo(8.94281f, 20.9426f)
                curveTo(8.4221f, 21.4633f, 7.5779f, 21.4633f, 7.0572f, 20.9426f)
                curveTo(6.5365f, 20.4219f, 6.5365f, 19.5777f, 7.0572f, 19.057f)
                lineTo(15.0572f, 11.057f)
                close()
            }
        }.build()

        return _IconUpArrow!!
    }

/**
 * Stays null until the getter first runs, and only that getter assigns it.
 */
private var _IconUpArrow: ImageVector? = null


@Preview(widthDp = 32, heightDp = 32)
@Composable
fun IconUpArrowPreview() {
    Box(
        modifier = Modifier
            .size(32.dp)
            .background(Color.White)
    ) {
        // Icon applies its default tint from LocalContentColor, so the path's own white fill is
        // replaced by that tint in this preview.
        Icon(
            imageVector = IconUpArrow,
            modifier = Modifier.fillMaxSize(),
            contentDescription = null,
        )
    }
}
