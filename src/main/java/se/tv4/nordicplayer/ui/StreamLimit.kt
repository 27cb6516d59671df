/*
 * Shows the dialogs a viewer sees when the stream limit is exceeded, and drives a short flow
 * between them. StreamLimitExceededDialog keeps the current step in remembered state. For each
 * step it renders either the locations dialog or the general two-button dialog, and it moves to
 * the next step from the button callbacks before it calls the host's callbacks, or instead of
 * calling them. The locations dialog shows only the first active streaming location, laid out by
 * either a stacked box or a single-row TV box. Both dialogs force a dark Material theme, limit
 * D-pad focus to a vertical path between their buttons, and on TV start an effect that is given
 * the first button's focus requester.
 */
package se.tv4.nordicplayer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.BasicAlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import se.tv4.nordicplayer.R
import se.tv4.nordicplayer.video.StreamingLocation

/**
 * Alpha for the secondary parts of a location box: 0.5 draws them at half opacity. It is used on
 * both dividers and on the stacked box's video title; the TV box leaves its title at full opacity.
 */
private const val STREAMING_LOCATION_SECONDARY_ALPHA = 0.5f

/**
 * Entry point for the flow. The host's callbacks fire only at exit points: dismiss from the
 * locations dialog, logout when the user confirms logging out other devices, and login or
 * toStartPage from the final step. Every exit except logout also sets the state to None, so
 * nothing more is drawn; after logout the flow stays open on the LoginAgain step.
 */
@Composable
fun StreamLimitExceededDialog(
    uiType: UiType,
    fontFamily: FontFamily,
    streamingLocations: List<StreamingLocation>,
    dismiss: () -> Unit,
    toStartPage: () -> Unit,
    login: () -> Unit,
    logout: () -> Unit,
) {
    // Held with remember, so the step survives recomposition but starts again at Location whenever
    // this composable re-enters composition. Only the callbacks in this function write it.
    var state by remember { mutableStateOf(StreamLimitFlowState.Location) }
    when (state) {
        // None is the terminal step: nothing is composed, so any dialog from an earlier step
        // leaves composition.
        StreamLimitFlowState.None -> Unit
        StreamLimitFlowState.Location -> {
            // Only the first entry is shown; any further locations in the list are ignored.
            val location = streamingLocations.firstOrNull()
            if (location == null) {
                // An empty list closes the flow silently. The state goes to None during
                // composition, the next composition draws nothing, and dismiss is not called.
                state = StreamLimitFlowState.None
            } else {
                StreamLimitLocationsDialog(
                    uiType,
                    fontFamily,
                    location,
                    {
                        // Cancel, back press and an outside tap all land here, because
                        // StreamLimitLocationsDialog passes this lambda both to the dialog's
                        // dismiss request and to the cancel button.
                        state = StreamLimitFlowState.None
                        dismiss()
                    },
                    {
                        // Opening the confirmation step does not call logout yet; the host is told
                        // only after the user confirms.
                        state = StreamLimitFlowState.Logout
                    },
                )
            }
        }

        StreamLimitFlowState.Logout -> {
            // Confirmation step. Its dismiss callback is empty, so a back press or an outside tap
            // leaves the dialog open and the user must choose one of the two buttons.
            StreamLimitGeneralDialog(
                uiType,
                fontFamily,
                stringResource(R.string.log_out_devices__headline),
                stringResource(R.string.stream_limit__logout_confirmation_description),
                stringResource(R.string.settings__log_out__log_out_from_other_devices),
                stringResource(R.string.general__cancel),
                {},
                {
                    // The state moves to LoginAgain before logout runs, so the next composition of
                    // this flow shows the forced-logout dialog.
                    state = StreamLimitFlowState.LoginAgain
                    logout()
                },
                {
                    // Cancel returns to the locations dialog instead of closing the flow.
                    state = StreamLimitFlowState.Location
                },
            )
        }

        // Final step, also with an empty dismiss callback. It can be left only through log in or
        // back to start page, and both end the flow with None before they call the host.
        StreamLimitFlowState.LoginAgain -> {
            StreamLimitGeneralDialog(
                uiType,
                fontFamily,
                stringResource(R.string.auth__force_logged_out),
                stringResource(R.string.stream_limit__forced_logged_out_body),
                stringResource(R.string.general__log_in),
                stringResource(R.string.general__back_to_startpage),
                {},
                {
                    state = StreamLimitFlowState.None
                    login()
                },
                {
                    state = StreamLimitFlowState.None
                    toStartPage()
                },
            )
        }
    }
}

/**
 * Shows a headline, a body text and one streaming location, with a filled cancel button above a
 * logout button. dismiss is wired both to the dialog's dismiss request and to the cancel button;
 * logout is wired only to the second button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StreamLimitLocationsDialog(
    uiType: UiType,
    fontFamily: FontFamily,
    streamingLocation: StreamingLocation,
    dismiss: () -> Unit,
    logout: () -> Unit,
) {
    MaterialTheme(
        colorScheme = darkColorScheme(),
        typography = playerTypography(fontFamily),
    ) {
        // A back press and an outside tap both call dismiss. usePlatformDefaultWidth keeps the
        // platform's dialog width, so fillMaxWidth fills that width rather than the whole screen.
        BasicAlertDialog(
            dismiss,
            modifier = Modifier.fillMaxWidth(),
            properties =
                DialogProperties(
                    dismissOnBackPress = true,
                    dismissOnClickOutside = true,
                    usePlatformDefaultWidth = true,
                ),
        ) {
            // The Surface itself is transparent, so the rounded 12dp dialog_background drawn by
            // the background modifier is what shows.
            Surface(
                modifier =
                    Modifier
                        .background(
                            color = colorResource(R.color.dialog_background),
                            shape = RoundedCornerShape(12.dp),
                        ),
                color = Color.Transparent,
            ) {
                // Remembered inside the Surface so the same requesters are reused across
                // recompositions; the focusProperties blocks below point at them to build the
                // D-pad path.
                val focusRequesterDismiss = remember { FocusRequester() }
                val focusRequesterLogout = remember { FocusRequester() }
                // Scrolls vertically, so all the content, including both buttons, can still be
                // reached when it is taller than the dialog.
                Column(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .verticalScroll(rememberScrollState())
                            .padding(48.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Merged semantics let accessibility services read the headline and the body
                    // as one item.
                    Column(
                        modifier = Modifier.semantics(mergeDescendants = true) {},
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            modifier =
                                Modifier.padding(
                                    start = 0.dp,
                                    top = 8.dp,
                                    end = 0.dp,
                                    bottom = 20.dp,
                                ),
                            text = stringResource(R.string.error_message__stream_limit_stream_quota__message_shortened),
                            color = Color.White,
                            fontWeight = FontWeight.Medium,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.titleLarge,
                        )
                        Text(
                            modifier =
                                Modifier.padding(
                                    start = 0.dp,
                                    top = 0.dp,
                                    end = 0.dp,
                                    bottom = 18.dp,
                                ),
                            text = stringResource(R.string.stream_limit__forced_logged_out_body),
                            fontWeight = FontWeight.Light,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Merges the open-locations label with the location box into one accessibility
                    // item.
                    Column(
                        modifier = Modifier.semantics(mergeDescendants = true) {},
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            modifier =
                                Modifier.padding(
                                    start = 24.dp,
                                    top = 20.dp,
                                    end = 24.dp,
                                    bottom = 8.dp,
                                ),
                            text = stringResource(R.string.streaming__open_locations),
                            fontWeight = FontWeight.Medium,
                            textAlign = TextAlign.Start,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Surface(
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .padding(start = 0.dp, top = 0.dp, end = 0.dp, bottom = 16.dp),
                            shape = RoundedCornerShape(16.dp),
                            color = colorResource(R.color.white_alpha_10),
                        ) {
                            // TV gets the single-row layout; every other UiType gets the stacked
                            // box.
                            if (uiType == UiType.TV) {
                                TvStreamingLocationBox(streamingLocation)
                            } else {
                                StreamingLocationBox(streamingLocation)
                            }
                        }
                    }
                    // Cancel is the filled main button and comes first, so it is the upper stop of
                    // the vertical focus path.
                    FocusableFilledTextButton(
                        dismiss,
                        modifier =
                            Modifier
                                .focusRequester(focusRequesterDismiss)
                                .focusProperties {
                                    // don't allow left and right navigation
                                    left = focusRequesterDismiss
                                    right = focusRequesterDismiss
                                    // Up also stays here, so focus cannot leave the dialog upward;
                                    // down is the only move, and it goes to the logout button.
                                    up = focusRequesterDismiss
                                    down = focusRequesterLogout
                                }
                                .fillMaxWidth()
                                .padding(top = 20.dp),
                        type = ButtonType.Main,
                    ) { Text(stringResource(R.string.general__cancel)) }
                    FocusableFilledTextButton(
                        logout,
                        modifier =
                            Modifier
                                .focusRequester(focusRequesterLogout)
                                .focusProperties {
                                    // don't allow left and right navigation
                                    left = focusRequesterLogout
                                    right = focusRequesterLogout
                                    // Up returns to cancel and down stays here, so the two buttons
                                    // form a closed vertical pair.
                                    up = focusRequesterDismiss
                                    down = focusRequesterLogout
                                }
                                .fillMaxWidth(),
                    ) { Text(stringResource(R.string.stream_limit__logout_devices)) }
                }
                if (uiType == UiType.TV) {
                    // With a null key the effect starts once when this point enters composition
                    // and is not restarted by recompositions. It is given the cancel button's
                    // requester.
                    LaunchedEffect(null, StreamLimitStreamLimitLocationsDialogClosure1x1x1x2x1(focusRequesterDismiss))
                }
            }
        }
    }
}

/**
 * General title, description and buttons dialog used for the confirmation step and the
 * forced-logout step. When description or secondaryButtonText is null, that text or that button is
 * not composed. dismiss handles only back press and outside taps; each button has its own
 * callback.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StreamLimitGeneralDialog(
    uiType: UiType,
    fontFamily: FontFamily,
    title: String,
    description: String?,
    primaryButtonText: String,
    secondaryButtonText: String?,
    dismiss: () -> Unit,
    primaryButtonClick: () -> Unit,
    secondaryButtonClick: () -> Unit,
) {
    MaterialTheme(colorScheme = darkColorScheme(), typography = playerTypography(fontFamily)) {
        BasicAlertDialog(
            dismiss,
            modifier = Modifier.fillMaxWidth(),
            properties =
                DialogProperties(
                    dismissOnBackPress = true,
                    dismissOnClickOutside = true,
                    usePlatformDefaultWidth = true,
                ),
        ) {
            // Unlike the locations dialog, the 48dp padding sits on the Surface after the
            // background, so it is inset inside the rounded background. This dialog has no
            // vertical scroll.
            Surface(
                modifier =
                    Modifier
                        .background(
                            color = colorResource(R.color.dialog_background),
                            shape = RoundedCornerShape(12.dp),
                        )
                        .padding(48.dp),
                color = Color.Transparent,
            ) {
                // Named after the locations dialog's buttons, but here the first requester belongs
                // to the primary button and the second to the optional secondary button.
                val focusRequesterDismiss = remember { FocusRequester() }
                val focusRequesterLogout = remember { FocusRequester() }
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Column(
                        modifier = Modifier.semantics(mergeDescendants = true) {},
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            modifier =
                                Modifier.padding(
                                    start = 0.dp,
                                    top = 8.dp,
                                    end = 0.dp,
                                    bottom = 20.dp,
                                ),
                            text = title,
                            color = Color.White,
                            fontWeight = FontWeight.Medium,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.titleLarge,
                        )
                        // A null description removes the text together with its 18dp bottom
                        // padding.
                        if (description != null) {
                            Text(
                                modifier =
                                    Modifier.padding(
                                        start = 0.dp,
                                        top = 0.dp,
                                        end = 0.dp,
                                        bottom = 18.dp,
                                    ),
                                text = description,
                                fontWeight = FontWeight.Light,
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    // The primary action is the filled main button and the upper end of the focus
                    // path.
                    FocusableFilledTextButton(
                        primaryButtonClick,
                        modifier =
                            Modifier
                                .focusRequester(focusRequesterDismiss)
                                .focusProperties {
                                    // don't allow left and right navigation
                                    left = focusRequesterDismiss
                                    right = focusRequesterDismiss
                                    up = focusRequesterDismiss
                                    down = focusRequesterLogout
                                }
                                .fillMaxWidth(),
                        type = ButtonType.Main,
                    ) { Text(primaryButtonText, style = MaterialTheme.typography.labelLarge) }
                    // Without secondary text, only the primary button is composed, and the second
                    // requester is not attached to any button.
                    if (secondaryButtonText != null) {
                        // The secondary action is a plain text button, shown with less weight than
                        // the filled primary one.
                        FocusableTextButton(
                            secondaryButtonClick,
                            modifier =
                                Modifier
                                    .focusRequester(focusRequesterLogout)
                                    .focusProperties {
                                        // don't allow left and right navigation
                                        left = focusRequesterLogout
                                        right = focusRequesterLogout
                                        up = focusRequesterDismiss
                                        down = focusRequesterLogout
                                    }
                                    .fillMaxWidth(),
                        ) { Text(secondaryButtonText, style = MaterialTheme.typography.labelLarge) }
                    }
                }
                if (uiType == UiType.TV) {
                    // As in the locations dialog, a one-time TV effect that is given the primary
                    // button's requester.
                    LaunchedEffect(null, StreamLimitStreamLimitGeneralDialogClosure1x1x1x2x1(focusRequesterDismiss))
                }
            }
        }
    }
}

/**
 * Stacked layout of a location. A centred row holds the device icon and a label; if a video title
 * exists, a short divider and the title follow below it at half opacity. The column takes 80% of
 * the surrounding width.
 */
@Composable
private fun StreamingLocationBox(location: StreamingLocation) {
    Column(
        modifier = Modifier.fillMaxWidth(0.8f).padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Joins device and location. For example, deviceName "Living room TV" and locationName
            // "Stockholm" give "Living room TV, Stockholm". A null or empty deviceName gives the
            // locationName text alone.
            val description =
                if (!location.deviceName.isNullOrEmpty()) {
                    location.deviceName + ", " + location.locationName
                } else {
                    location.locationName.toString()
                }

            // The icon test checks only for non-null, so an empty deviceName still shows the icon
            // even though the label leaves out the device.
            if (location.deviceName != null) {
                // Decorative: a null content description and cleared semantics keep the icon out
                // of accessibility output.
                Icon(
                    painter = painterResource(R.drawable.ic_device),
                    contentDescription = null,
                    modifier = Modifier.clearAndSetSemantics {},
                    tint = Color.White,
                )
            }
            Text(
                text = description,
                modifier =
                    Modifier.padding(
                        vertical = 10.dp,
                    ),
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The divider and the title appear only together, when the location has a video title.
        if (location.videoTitle != null) {
            HorizontalDivider(
                modifier =
                    Modifier
                        .alpha(STREAMING_LOCATION_SECONDARY_ALPHA)
                        .width(50.dp),
                thickness = 1.dp,
                color = Color.White,
            )
            // Wraps to at most three lines and is then ellipsized; it is dimmed with the same
            // alpha as the divider.
            Text(
                modifier =
                    Modifier
                        .padding(
                            start = 10.dp,
                            top = 8.dp,
                            end = 10.dp,
                            bottom = 10.dp,
                        )
                        .alpha(STREAMING_LOCATION_SECONDARY_ALPHA),
                text = location.videoTitle,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 3,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * TV layout of a location. The label, the divider and the video title all sit in one horizontal
 * row instead of being stacked. The label has no Medium weight, and the title is not dimmed.
 */
@Composable
private fun TvStreamingLocationBox(location: StreamingLocation) {
    Column(
        modifier =
            Modifier
                .fillMaxWidth(0.8f)
                .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Same rule as the stacked box: "device, location" when deviceName is non-empty, and
            // otherwise locationName alone.
            val description =
                if (!location.deviceName.isNullOrEmpty()) {
                    location.deviceName + ", " + location.locationName
                } else {
                    location.locationName.toString()
                }

            if (location.deviceName != null) {
                Icon(
                    painter = painterResource(R.drawable.ic_device),
                    contentDescription = null,
                    modifier = Modifier.clearAndSetSemantics {},
                    tint = Color.White,
                )
            }
            Text(
                text = description,
                modifier =
                    Modifier.padding(
                        vertical = 10.dp,
                    ),
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
            )
            if (location.videoTitle != null) {
                // A 20dp-tall separator between the label and the title; its 20dp horizontal
                // padding spaces it from both.
                VerticalDivider(
                    modifier =
                        Modifier
                            .alpha(STREAMING_LOCATION_SECONDARY_ALPHA)
                            .padding(horizontal = 20.dp)
                            .height(20.dp),
                    thickness = 1.dp,
                    color = Color.White,
                )
                // maxLines 3 still applies, so a long title wraps inside the row and is ellipsized
                // after three lines.
                Text(
                    modifier =
                        Modifier.padding(
                            start = 0.dp,
                            top = 8.dp,
                            end = 10.dp,
                            bottom = 10.dp,
                        ),
                    text = location.videoTitle,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 3,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Sample rendering of the locations dialog with the default UI type and a location that has all
 * three fields set; the callbacks do nothing.
 */
@Composable
fun PreviewStreamingLocationsDialog() {
    StreamLimitLocationsDialog(
        UiType.DEFAULT,
        FontFamily.SansSerif,
        StreamingLocation("Test device 1", "Video title 1", "Test location 1"),
        {},
        {},
    )
}

/**
 * Same call and arguments as the previous sample.
 */
@Composable
fun PreviewStreamingLocationsDialogLandscape() {
    StreamLimitLocationsDialog(
        UiType.DEFAULT,
        FontFamily.SansSerif,
        StreamingLocation("Test device 1", "Video title 1", "Test location 1"),
        {},
        {},
    )
}

/**
 * Same sample with UiType.TV, so the single-row layout and the TV focus effect are used.
 */
@Composable
fun PreviewStreamingLocationsDialogTV() {
    StreamLimitLocationsDialog(
        UiType.TV,
        FontFamily.SansSerif,
        StreamingLocation("Test device 1", "Video title 1", "Test location 1"),
        {},
        {},
    )
}
