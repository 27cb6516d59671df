/*
 * Provides Compose building blocks for the player UI: text buttons that restyle themselves from
 * their own focus and press state, icon buttons built on them, a typography helper, an image
 * loader with an optional proxy URL, and a small dot separator. FocusableTextButton is the core.
 * It shares one MutableInteractionSource between its focus modifier and the TextButton, turns the
 * collected focused and pressed flags into colors and a border through caller-supplied lambdas,
 * and recomposes whenever either flag changes. FocusableFilledTextButton and the icon buttons only
 * supply shapes, colors and content to it.
 */
package se.tv4.nordicplayer.ui

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Typography
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage
import se.tv4.nordicplayer.R

val BUTTON_CORNER_RADIUS = 8.dp

/**
 * Filled variant with 8 dp rounded corners and a background picked per ButtonType. It keeps
 * FocusableTextButton's default border, so a pressed button still gets the 3 dp pressed outline.
 */
@Composable
fun FocusableFilledTextButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    type: ButtonType = ButtonType.Regular,
    contentPadding: PaddingValues = ButtonDefaults.TextButtonContentPadding,
    content: @Composable RowScope.() -> Unit,
) {
    FocusableTextButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(BUTTON_CORNER_RADIUS),
        contentPadding = contentPadding,
        colors = { focused, pressed ->
            val backgroundColor = type.toButtonBackgroundColor(focused, pressed)
            val contentColor = if (focused) Color.Black else Color.White
            ButtonDefaults.buttonColors(
                containerColor = backgroundColor,
                contentColor = contentColor
            )
        },
        content = content,
    )
}

/**
 * Default colors for FocusableTextButton. The disabled container is transparent unless the caller
 * passes another color.
 */
@Composable
fun defaultButtonColors(
    focused: Boolean,
    pressed: Boolean,
    contentColor: Color? = null,
    disabledContainerColor: Color = Color.Transparent
): ButtonColors {
    // Branches are checked top down, so a press counts only while focused. For example, pressed
    // but unfocused falls to the unfocused color.
    val bgRes = when {
        focused && pressed -> R.color.oneui_button_focused_pressed
        focused -> R.color.oneui_button_focused
        else -> R.color.oneui_button_unfocused
    }
    // An explicit contentColor wins over state. Otherwise text is black on the focused background
    // and white elsewhere.
    val content = contentColor ?: if (focused) Color.Black else Color.White
    return ButtonDefaults.buttonColors(
        containerColor = colorResource(bgRes),
        contentColor = content,
        disabledContainerColor = disabledContainerColor
    )
}

/**
 * Both colors and border are composable lambdas of the current focused and pressed flags. This
 * lets callers derive styling from state without managing the interaction source themselves.
 */
@Composable
fun FocusableTextButton(
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    focusable: Boolean = true,
    shape: Shape = ButtonDefaults.textShape,
    contentPadding: PaddingValues = ButtonDefaults.TextButtonContentPadding,
    contentColor: Color? = null,
    colors: @Composable ((focused: Boolean, pressed: Boolean) -> ButtonColors) = { focused, pressed ->
        defaultButtonColors(focused, pressed, contentColor = contentColor)
    },
    border: @Composable ((focused: Boolean, pressed: Boolean) -> BorderStroke?) = { _, pressed ->
        if (pressed) BorderStroke(3.dp, colorResource(R.color.oneui_button_pressed_border)) else null
    },
    content: @Composable RowScope.() -> Unit
) {
    // A null onClick becomes a remembered no-op, so the button stays clickable and keeps the same
    // lambda across recompositions. Whether it is disabled is still governed only by enabled.
    val internalOnClick = onClick ?: remember { { /* no-op */ } }
    // Remembered so the same source survives recomposition. Otherwise the focus and press flags
    // below would reset on every pass.
    val interactionSource = remember { MutableInteractionSource() }
    // Reading .value subscribes this composable, so focus or press changes recompose it and
    // recompute colors and border.
    val focused = interactionSource.collectIsFocusedAsState().value
    val pressed = interactionSource.collectIsPressedAsState().value

    // The focusable modifier must use the same interactionSource as the TextButton. That way its
    // focus events reach collectIsFocusedAsState above.
    val focusModifier = if (focusable) {
        modifier.focusable(interactionSource = interactionSource)
    } else modifier

    TextButton(
        onClick = internalOnClick,
        modifier = focusModifier,
        enabled = enabled,
        shape = shape,
        colors = colors(focused, pressed),
        border = border(focused, pressed),
        contentPadding = contentPadding,
        interactionSource = interactionSource,
        content = content,
    )
}

@Composable
private fun isTvDevice(): Boolean {
    val context = LocalContext.current
    // The cast assumes the UI mode service is available as a UiModeManager.
    val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
    return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
}

@Composable
private fun ButtonType.toButtonBackgroundColor(
    isFocused: Boolean,
    isPressed: Boolean,
): Color {
    val isTv = isTvDevice()
    // For Regular and Main, a press only matters while focused. An unfocused button always shows
    // the type's resting color.
    val color = when (this) {
        ButtonType.Regular -> when {
            isFocused && isPressed -> R.color.oneui_button_focused_pressed
            isFocused -> R.color.oneui_button_focused
            else -> R.color.white_alpha_20
        }
        // Dark reacts only on TV, and it checks press before focus. Off TV it always shows
        // button_dark_default, whatever its state.
        ButtonType.Dark -> when {
            isTv && isPressed -> R.color.button_dark_tv_pressed
            isTv && isFocused -> R.color.button_dark_tv_focused
            else -> R.color.button_dark_default
        }

        ButtonType.Main -> when {
            isFocused && isPressed -> R.color.oneui_button_focused_pressed
            isFocused -> R.color.oneui_button_focused
            else -> R.color.main_button_color
        }
    }
    return colorResource(color)
}

/** The material typography with every style in [fontFamily]. */
fun playerTypography(fontFamily: FontFamily?): Typography = Typography().run {
    // A local extension that captures fontFamily and swaps it into a copy of one style. The copy
    // arguments below are positional, so they must follow the parameter order of Typography.copy.
    fun TextStyle.font() = copy(fontFamily = fontFamily)
    copy(
        displayLarge.font(), displayMedium.font(), displaySmall.font(),
        headlineLarge.font(), headlineMedium.font(), headlineSmall.font(),
        titleLarge.font(), titleMedium.font(), titleSmall.font(),
        bodyLarge.font(), bodyMedium.font(), bodySmall.font(),
        labelLarge.font(), labelMedium.font(), labelSmall.font(),
    )
}

/**
 * Wraps one icon in a FocusableTextButton. The string resource becomes the icon's content
 * description for accessibility.
 */
@Composable
private fun IconButton(onClick: () -> Unit, iconRes: Int, labelRes: Int, modifier: Modifier) {
    FocusableTextButton(onClick = onClick, modifier = modifier) {
        Icon(painterResource(iconRes), contentDescription = stringResource(labelRes))
    }
}

@Composable
fun ClosePlayerButton(onCloseClicked: () -> Unit, modifier: Modifier = Modifier) =
    IconButton(onCloseClicked, R.drawable.ic_close_solid, R.string.player__a11y__label_close_player, modifier)

@Composable
fun RotateScreenButton(onClick: () -> Unit, modifier: Modifier = Modifier) =
    IconButton(onClick, R.drawable.oneui_icon_flip_to_landscape_24x24, R.string.player__a11y__label_rotate_screen, modifier)

/**
 * The icon and label describe the action a click performs. While paused, it shows the play icon
 * and the resume label, and a click calls setPaused(false).
 */
@Composable
fun PlayButton(isPaused: Boolean, setPaused: (Boolean) -> Unit, modifier: Modifier = Modifier) = IconButton(
    { setPaused(!isPaused) },
    if (isPaused) R.drawable.oneui_icon_play_fill_40x40 else R.drawable.oneui_icon_pause_fill_40x40,
    if (isPaused) R.string.player__a11y__label_resume else R.string.player__a11y__label_pause,
    modifier,
)

/**
 * Loads [dataUrl] with Glide, through the image proxy at [baseUrl] (`{baseUrl}/?source={url}&width={width}`) when one is given.
 */
@OptIn(ExperimentalGlideComposeApi::class)
@Composable
fun GlideImageProxy(
    dataUrl: String,
    width: Int,
    contentScale: ContentScale = ContentScale.Fit,
    modifier: Modifier = Modifier,
    baseUrl: String? = null,
    requestBuilderTransform: (RequestBuilder<Drawable>) -> RequestBuilder<Drawable> = { it },
) {
    // With baseUrl "B", dataUrl "a/b?c=1" and width 300, the URL becomes
    // "B/?source=a%2Fb%3Fc%3D1&width=300". Encoding keeps the source URL as one query value. A
    // width of zero or less omits the width parameter, and a null baseUrl uses dataUrl unchanged.
    val url = baseUrl?.let { "$it/?source=${Uri.encode(dataUrl)}" + if (width > 0) "&width=$width" else "" } ?: dataUrl
    // contentDescription is null, so accessibility services skip this image.
    GlideImage(url, null, modifier, contentScale = contentScale, requestBuilderTransform = requestBuilderTransform)
}

@Composable
fun SeparationDotSmall(modifier: Modifier = Modifier) {
    // drawCircle's default radius is half the smaller side, centered, so the circle fills the 4 dp
    // square.
    Canvas(
        modifier = modifier.size(4.dp),
        onDraw = {
            drawCircle(Color.White)
        }
    )
}

/**
 * Preview of the filled button on the default Regular type with a sans-serif typography.
 */
@Preview
@Composable
fun PreviewFocusableFilledTextButton() {
    MaterialTheme(
        typography = playerTypography(fontFamily = FontFamily.SansSerif),
    ) {
        FocusableFilledTextButton(onClick = {}) {
            Text(text = "Hello")
        }
    }
}
