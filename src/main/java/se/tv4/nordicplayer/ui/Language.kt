/*
 * Builds the player's language UI in Compose: a button that opens it, and an overlay popup where
 * the user picks a subtitle track, an audio track and a subtitle size. LanguageSelector lays out
 * the card, TrackSelectors puts two TrackSelector columns side by side with a separator as tall as
 * the taller column, and TrackSizeSelector sits below them. Each choice goes straight out through
 * the caller's callbacks, and the UI redraws from the LanguageTracks passed back in. Shared
 * FocusRequesters link D-pad movement between the subtitle column, the audio column and the size
 * row. The overlay stays transparent until a track column reports its size.
 */
package se.tv4.nordicplayer.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CollectionInfo
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.collectionInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.math.max

import se.tv4.nordicplayer.R
import se.tv4.nordicplayer.state.LanguageTrack
import se.tv4.nordicplayer.state.LanguageTracks
import se.tv4.nordicplayer.state.SubtitleSize
import se.tv4.nordicplayer.state.SubtitleSizeDeviceType
import se.tv4.nordicplayer.util.whenTrue

/**
 * Toolbar entry point for the language popup, which it opens through onClick. The button is
 * disabled rather than hidden when there is nothing to choose, so it keeps its place in the
 * toolbar.
 */
@Composable
internal fun LanguageButton(
    onClick: () -> Unit,
    languageTracks: LanguageTracks?,
    modifier: Modifier = Modifier,
) {
    val talkBackEnabled = rememberTalkBackEnabled()
    // Enabled when there is at least one subtitle or more than one audio track. For example, no
    // subtitles and one audio track gives false, and null languageTracks also gives false.
    val showLanguageButton =
        (languageTracks?.subtitleLanguages?.isNotEmpty() ?: false) ||
            (languageTracks?.audioLanguages?.size ?: 0) > 1
    val languageLabel = stringResource(R.string.language__subtitles_and_audio)
    // The content description set here is read for the whole button, so the visible label below
    // has its own semantics cleared and is not announced twice.
    FocusableTextButton(
        onClick = onClick,
        modifier =
            modifier
                .semantics { contentDescription = languageLabel },
        enabled = showLanguageButton,
    ) {
        Icon(
            painter = painterResource(R.drawable.audio_subtext),
            contentDescription = null,
        )
        // The text label shows only on the TV UI and only when TalkBack is off; otherwise the
        // button shows just the icon.
        val showLabel = LocalUiType.current == UiType.TV && !talkBackEnabled.value
        if (showLabel) {
            Text(
                text = languageLabel,
                modifier = Modifier
                    .clearAndSetSemantics { }
                    .padding(start = 8.dp),
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/**
 * Full-screen overlay with the language popup centred in it. Selections do not change local state:
 * each one calls selectAudioLanguage, selectSubtitleLanguage or selectSubtitleSize, and the new
 * choice appears only when the caller passes updated languageTracks. Back presses and the close
 * button both call close.
 */
@Composable
internal fun LanguageSelector(
    deviceType: SubtitleSizeDeviceType,
    languageTracks: LanguageTracks,
    uiType: UiType,
    selectAudioLanguage: (track: LanguageTrack?) -> Unit,
    selectSubtitleLanguage: (track: LanguageTrack?) -> Unit,
    selectSubtitleSize: (SubtitleSize) -> Unit,
    close: () -> Unit,
    closeOnClickOutside: Boolean,
    modifier: Modifier = Modifier,
) {
    BackHandler(onBack = close)
    val tvMode = uiType == UiType.TV
    val portrait = isPortrait()

    // Focus target for the first subtitle row. The first audio row points left to it, the size row
    // points up to it, and on TV it takes focus when the overlay opens.
    val initialFocus = remember { FocusRequester() }
    // Passed to the size selector's first item and used as the down target of the last row in each
    // track column, so both columns lead into the size row.
    val firstSizeItemFocus = remember { FocusRequester() }
    val overlayGradientStart = colorResource(R.color.overlay_gradient_start_color)
    val overlayGradientEnd = colorResource(R.color.overlay_gradient_end_color)
    // In landscape the content is at least 400.dp wide; in portrait, 0.dp lets the width come from
    // fillMaxWidth instead.
    val contentMinWidth = if (portrait) 0.dp else 400.dp

    // Set to true by TrackSelector once a column has been measured; until then the whole overlay
    // is drawn at alpha 0.
    val showContent = remember { mutableStateOf(false) }

    val backgroundModifier = modifier
        .clickable(
            enabled = closeOnClickOutside && !tvMode,
            onClick = close,
        )
        .background(
            brush = Brush.verticalGradient(
                colorStops = arrayOf(
                    0f to overlayGradientStart,
                    0.7f to overlayGradientEnd,
                    1.0f to overlayGradientStart,
                ),
            ),
        )
        // Kept invisible until the track selectors have been measured.
        .alpha(if (showContent.value) 1f else 0f)

    Box(
        modifier = backgroundModifier,
        contentAlignment = Alignment.Center,
    ) {
        val popupShape = RoundedCornerShape(16.dp)
        val popupColors =
            CardDefaults.cardColors(containerColor = colorResource(R.color.popup_overlay_color))
        val popupBorder = BorderStroke(1.dp, colorResource(R.color.popup_outline_color))

        // Portrait caps the card at 800.dp wide and fills up to that. Landscape caps the height
        // instead, at 900.dp on TV and 700.dp elsewhere, and wraps the content.
        OutlinedCard(
            modifier = Modifier
                .padding(if (tvMode) 8.dp else 16.dp)
                .whenTrue(portrait) {
                    widthIn(max = 800.dp).fillMaxWidth().wrapContentHeight()
                }
                .whenTrue(!portrait) {
                    heightIn(max = if (tvMode) 900.dp else 700.dp).wrapContentSize()
                },
            shape = popupShape,
            colors = popupColors,
            border = popupBorder,
        ) {
            Box(
                contentAlignment = Alignment.TopStart,
            ) {
                Column(
                    modifier = Modifier
                        .padding(horizontal = 16.dp, vertical = 24.dp)
                        .whenTrue(portrait) { fillMaxWidth() }
                        .whenTrue(!portrait) { wrapContentWidth().widthIn(min = contentMinWidth) }
                        .wrapContentHeight(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // In landscape this row is exactly contentMinWidth (400.dp) wide, and the two
                    // weighted track columns split it.
                    Row(
                        modifier = Modifier
                            .whenTrue(portrait) { fillMaxWidth() }
                            .whenTrue(!portrait) { width(contentMinWidth) },
                        horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterHorizontally),
                        verticalAlignment = Alignment.Top,
                    ) {
                        TrackSelectors(
                            languageTracks = languageTracks,
                            selectAudio = { selectAudioLanguage(it) },
                            selectSubtitle = { selectSubtitleLanguage(it) },
                            firstSubtitleItemFocus = initialFocus,
                            firstSizeItemFocus = firstSizeItemFocus,
                            isTv = tvMode,
                            showTrackSelectors = { showContent.value = true },
                        )
                    }

                    // With no size chosen yet, the size row highlights the default for this device
                    // type.
                    val selectedSize = languageTracks.selectedSubtitleSize
                        ?: SubtitleSize.defaultSize(deviceType)

                    TrackSizeSelector(
                        selectedSubtitleSize = selectedSize,
                        onSelected = { selectSubtitleSize.invoke(it) },
                        firstItemFocusRequester = firstSizeItemFocus,
                        upFocusRequester = initialFocus,
                        isTv = tvMode,
                        minWidth = contentMinWidth,
                        modifier = Modifier.padding(top = 16.dp),
                    )
                }

                // There is no close button on TV, where back is the only way to leave the popup.
                if (!tvMode) {
                    CloseLanguageButton(
                        onClick = close,
                        modifier = Modifier.align(Alignment.TopEnd),
                    )
                }
            }
        }
    }

    // Keyed on Unit, so focus is requested once when the selector enters composition, not on every
    // recomposition.
    if (uiType == UiType.TV) {
        LaunchedEffect(Unit) { initialFocus.requestFocus() }
    }
}

/**
 * Lays out the subtitle column, a separator and the audio column inside the caller's Row. Both
 * columns report their height so the separator can match the taller one.
 */
@Composable
private fun RowScope.TrackSelectors(
    languageTracks: LanguageTracks,
    selectAudio: (track: LanguageTrack?) -> Unit,
    selectSubtitle: (track: LanguageTrack?) -> Unit,
    firstSubtitleItemFocus: FocusRequester,
    firstSizeItemFocus: FocusRequester,
    isTv: Boolean,
    showTrackSelectors: () -> Unit,
) {
    // Running maximum of the two columns' heights in pixels. It starts at 0, so the separator is
    // zero-height until a column has been placed. It only ever grows.
    val trackSelectorMaxHeight = remember { mutableIntStateOf(0) }

    val firstAudioItemFocus = remember { FocusRequester() }

    TrackSelector(
        label = stringResource(R.string.language__subtitles),
        descriptor = stringResource(R.string.language__subtitles),
        tracks = listOf(null) + languageTracks.subtitleLanguages,
        noneOption = stringResource(R.string.language_off),
        selected = languageTracks.selectedSubtitleLanguage,
        onSelected = selectSubtitle,
        firstItemFocus = firstSubtitleItemFocus,
        isTv = isTv,
        showTrackSelector = showTrackSelectors,
        modifier = Modifier
            .onGloballyPositioned {
                // For example, if subtitles measure 500 px and audio 300 px, the value stays 500.
                // At a density of 2.5 the separator is then 200.dp tall.
                trackSelectorMaxHeight.intValue = max(trackSelectorMaxHeight.intValue, it.size.height)
            }
            .weight(1f),
        rightFocus = firstAudioItemFocus,
        downFocus = firstSizeItemFocus,
    )

    val density = LocalDensity.current
    SeparatorLine(
        height = with(density) {
            trackSelectorMaxHeight.intValue.toDp()
        },
    )

    // With no audio tracks, a single empty LanguageTrack stands in, so the column still shows one
    // row. A single row is disabled in TrackSelector.
    val audioTracks = languageTracks.audioLanguages
        .ifEmpty { null } ?: listOf(LanguageTrack())

    TrackSelector(
        label = stringResource(R.string.language__audio),
        descriptor = stringResource(R.string.language__audio),
        tracks = audioTracks,
        noneOption = stringResource(R.string.language__qol),
        selected = languageTracks.selectedAudioLanguage,
        onSelected = {
            if (languageTracks.audioLanguages.isNotEmpty()) {
                selectAudio(it)
            }
        },
        firstItemFocus = firstAudioItemFocus,
        isTv = isTv,
        showTrackSelector = showTrackSelectors,
        modifier = Modifier
            .onGloballyPositioned {
                trackSelectorMaxHeight.intValue = max(trackSelectorMaxHeight.intValue, it.size.height)
            }
            .weight(1f),
        leftFocus = firstSubtitleItemFocus,
        downFocus = firstSizeItemFocus,
    )
}

/**
 * One labelled, scrollable column of track buttons, one per entry in tracks, with the entry equal
 * to selected highlighted. The first row takes firstItemFocus. All rows take the given left and
 * right focus targets, and only the last row takes downFocus.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TrackSelector(
    label: String,
    descriptor: String,
    tracks: List<LanguageTrack?>,
    noneOption: String,
    selected: LanguageTrack?,
    onSelected: (LanguageTrack?) -> Unit,
    firstItemFocus: FocusRequester,
    isTv: Boolean,
    showTrackSelector: () -> Unit,
    modifier: Modifier = Modifier,
    leftFocus: FocusRequester? = null,
    rightFocus: FocusRequester? = null,
    downFocus: FocusRequester? = null,
) {
    // Width of the outer column in pixels. It stays 0 until the first size change, and the list
    // below is then fixed to that width.
    val measuredWidth = remember { mutableIntStateOf(0) }

    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .widthIn(min = 120.dp)
            .heightIn(max = 300.dp)
            .wrapContentHeight()
            .onSizeChanged {
                // Each size change also calls showTrackSelector, which reveals the overlay in
                // LanguageSelector. Calling it more than once only sets the same flag again.
                measuredWidth.intValue = it.width
                showTrackSelector()
            },
        horizontalAlignment = Alignment.Start,
    ) {
        // The visible heading is hidden from accessibility; the list below carries the same text
        // as its content description.
        Text(
            text = if (isTv) label.uppercase() else label,
            modifier = Modifier
                .clearAndSetSemantics { }
                .padding(bottom = 16.dp),
            style = MaterialTheme.typography.labelLarge,
        )

        // Turning off minimum touch-target enforcement lets the track buttons be smaller than the
        // default interactive size.
        CompositionLocalProvider(
            LocalMinimumInteractiveComponentEnforcement provides false,
        ) {
            LazyColumn(
                modifier = Modifier
                    .whenTrue(tracks.size > 1) {
                        semantics {
                            // With several tracks, accessibility sees a one-column collection of
                            // tracks.size rows. For example, two subtitles plus "off" gives 3
                            // rows.
                            collectionInfo = CollectionInfo(tracks.size, 1)
                            contentDescription = descriptor
                        }
                    }
                    .whenTrue(tracks.size == 1) {
                        // A single row is disabled and its semantics are cleared, so accessibility
                        // skips the list.
                        clearAndSetSemantics { }
                    }
                    .whenTrue(measuredWidth.intValue > 0) {
                        // Once measured, the list takes the column's width. For example, 360 px at
                        // a density of 2 is 180.dp. Before that it is drawn at alpha 0.
                        width(with(LocalDensity.current) { measuredWidth.intValue.toDp() })
                    }
                    .alpha(if (measuredWidth.intValue > 0) 1f else 0f),
            ) {
                val isOnlyElement = tracks.size == 1
                itemsIndexed(tracks) { index, track ->
                    val isSelected = track == selected
                    FocusableTextButton(
                        onClick = { onSelected(track) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .whenTrue(index == 0) { focusRequester(firstItemFocus) }
                            .focusProperties {
                                // Left and right are overridden on every row, so D-pad sideways
                                // from any row goes to the other column's first row.
                                leftFocus?.let { left = it }
                                rightFocus?.let { right = it }
                                // Only the last row sends focus down, so pressing down inside the
                                // list still moves between rows.
                                if (index == tracks.lastIndex) {
                                    downFocus?.let { down = it }
                                }
                            },
                        enabled = !isOnlyElement,
                        colors = { focused, enabled ->
                            defaultButtonColors(if (isTv) focused else isSelected, enabled, null)
                        },
                    ) {
                        Text(
                            text = track?.getLanguageDisplayString(false) ?: noneOption,
                            modifier = Modifier.padding(8.dp),
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Row of buttons, one per SubtitleSize entry, inside an outlined card headed by the size label. A
 * click calls onSelected with that size; the highlight comes only from selectedSubtitleSize. On TV
 * the first button is focused from the track columns, and pressing up from any button returns to
 * upFocusRequester.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TrackSizeSelector(
    selectedSubtitleSize: SubtitleSize,
    onSelected: (SubtitleSize) -> Unit,
    firstItemFocusRequester: FocusRequester,
    upFocusRequester: FocusRequester,
    isTv: Boolean,
    minWidth: Dp,
    modifier: Modifier = Modifier,
) {
    val portrait = isPortrait()
    val textSizeLabel = stringResource(R.string.language__subtitles_size)
    val headerLabel = if (isTv) textSizeLabel.uppercase() else textSizeLabel
    // The same modifier chain is used for the card, the column inside it and the button row. It
    // gives each one the size-group semantics, full width in portrait, and in landscape at least
    // minWidth with its intrinsic maximum width.
    val cardSpecificModifier = @Composable { modifiers: Modifier ->
        val strGroupInfo = stringResource(R.string.language__subtitles_size)
        modifiers
            .semantics {
                // Accessibility sees one row with as many columns as there are subtitle sizes.
                collectionInfo = CollectionInfo(1, SubtitleSize.entries.size)
                contentDescription = strGroupInfo
            }
            .whenTrue(portrait) {
                fillMaxWidth()
            }
            .whenTrue(!portrait) {
                widthIn(min = minWidth).width(IntrinsicSize.Max)
            }
    }
    val cardTrackSelectorShape = RoundedCornerShape(8.dp)
    val cardTrackSelectorColors =
        CardDefaults.cardColors(containerColor = colorResource(R.color.popup_overlay_sub_area_color))
    val cardTrackSelectorBorder =
        BorderStroke(1.dp, colorResource(R.color.popup_outline_color))
    OutlinedCard(
        modifier = cardSpecificModifier(modifier),
        shape = cardTrackSelectorShape,
        colors = cardTrackSelectorColors,
        border = cardTrackSelectorBorder,
    ) {
        Column(
            modifier = cardSpecificModifier(Modifier).padding(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = headerLabel,
                modifier = Modifier
                    .clearAndSetSemantics { }
                    .padding(bottom = 8.dp),
                style = MaterialTheme.typography.labelLarge,
            )

            Row(
                modifier = cardSpecificModifier(Modifier),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // One requester per size. Index 0 reuses the caller's requester, so down from the
                // track columns lands on the first size. The list is rebuilt only when that
                // requester changes.
                val itemFocusRequesters = remember(firstItemFocusRequester) {
                    val entries = SubtitleSize.entries
                    List(entries.size) { index ->
                        if (index == 0) firstItemFocusRequester else FocusRequester()
                    }
                }
                val secondaryTextColor = colorResource(R.color.popup_overlay_secondary_text)

                SubtitleSize.entries.forEachIndexed { index, size ->
                    val subtitleLabel = stringResource(
                        when (size) {
                            // This `when` covers four sizes by name with no else branch, so adding
                            // a SubtitleSize value also needs a label here.
                            SubtitleSize.XLarge -> R.string.player__text_size__x_large
                            SubtitleSize.Large -> R.string.player__text_size__large
                            SubtitleSize.Medium -> R.string.player__text_size__medium
                            SubtitleSize.Small -> R.string.player__text_size__small
                        },
                    )
                    val isSelected = selectedSubtitleSize == size

                    // In portrait, weighted spacers between the buttons spread them across the
                    // full width. In landscape the buttons themselves take equal weight instead.
                    if (portrait && index > 0) {
                        Spacer(Modifier.weight(1f))
                    }

                    val itemFocus = itemFocusRequesters[index]

                    CompositionLocalProvider(
                        LocalMinimumInteractiveComponentEnforcement provides false,
                    ) {
                        FocusableTextButton(
                            onClick = { onSelected(size) },
                            colors = { focused, enabled ->
                                defaultButtonColors(
                                    if (isTv) focused else isSelected,
                                    enabled,
                                    if (focused || isSelected) null else secondaryTextColor,
                                )
                            },
                            contentPadding = PaddingValues(0.dp),
                            shape = RoundedCornerShape(6.dp),
                            modifier = Modifier
                                .defaultMinSize(minWidth = 1.dp)
                                .whenTrue(portrait) {
                                    wrapContentWidth()
                                }
                                .whenTrue(!portrait) {
                                    weight(1f)
                                }
                                .focusRequester(itemFocus)
                                .focusProperties {
                                    // At the ends of the row there is no neighbour, so the button
                                    // points left or right to itself and focus stays put. For
                                    // example, the first button's left target is itself.
                                    left = itemFocusRequesters.getOrNull(index - 1) ?: itemFocus
                                    right = itemFocusRequesters.getOrNull(index + 1) ?: itemFocus
                                    up = upFocusRequester
                                    // Pointing down to itself keeps focus from leaving the size
                                    // row downward.
                                    down = itemFocus
                                },
                        ) {
                            // A selected size is announced through the formatted "selected" string
                            // wrapping its label. The whole description is lowercased before it is
                            // set.
                            val a11yLabel = if (isSelected) {
                                stringResource(R.string.player__a11y__label_language_selected, subtitleLabel)
                            } else {
                                subtitleLabel
                            }
                            Row(
                                modifier = Modifier.semantics {
                                    contentDescription = a11yLabel.lowercase()
                                },
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The check icon appears only on TV, where the button colours
                                // follow focus rather than selection.
                                if (isTv && isSelected) {
                                    Icon(
                                        painter = painterResource(R.drawable.ic_option_selected),
                                        contentDescription = null,
                                    )
                                }
                                Text(
                                    text = subtitleLabel,
                                    modifier = Modifier.padding(8.dp),
                                    style = MaterialTheme.typography.labelLarge,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Close control shown in the popup's top-right corner on non-TV UIs; a click calls onClick.
 */
@Composable
private fun CloseLanguageButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    TextButton(
        onClick = onClick,
        modifier = modifier.padding(start = 16.dp, bottom = 16.dp),
    ) { CloseLanguageLabel() }
}

/**
 * The icon carries the close description, which gives the otherwise text-less button its
 * accessible name.
 */
@Composable
private fun CloseLanguageLabel() = Icon(
    painter = painterResource(R.drawable.ic_close_language),
    contentDescription = stringResource(R.string.player__a11y__label_close_language_menu),
)

/**
 * One-pixel-wide vertical divider in translucent white. A null height draws nothing;
 * TrackSelectors always passes a measured height.
 */
@Composable
fun SeparatorLine(
    height: Dp?,
    modifier: Modifier = Modifier,
) {
    if (height != null) {
        Spacer(
            modifier = modifier
                .width(1.dp)
                .height(height)
                .background(Color.White.copy(alpha = 0.25f)),
        )
    }
}

/**
 * Preview built from a test player. The `!!` requires its languageTracks flow to already hold a
 * value on first collection.
 */
@Preview(device = PREVIEW_DEVICE, name = "Portrait")
@Composable
fun PreviewLanguageSelectorPortrait() {
    val player = createUiTestPlayer()
    val languages = player.languageTracks.collectAsStateWithLifecycle()
    val tracks = languages.value!!

    MaterialTheme(
        colorScheme = darkColorScheme(),
        typography = playerTypography(FontFamily.SansSerif),
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            LanguageSelector(
                deviceType = SubtitleSizeDeviceType.Mobile,
                languageTracks = tracks,
                uiType = LocalUiType.current,
                selectAudioLanguage = {},
                selectSubtitleLanguage = {},
                selectSubtitleSize = {},
                close = {},
                closeOnClickOutside = true,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

@Preview(device = PREVIEW_DEVICE_LANDSCAPE, name = "Landscape")
@Composable
fun PreviewLanguageSelectorLandscape() {
    // Same content as the portrait preview, shown on a landscape device, so the landscape sizing
    // branches are used.
    PreviewLanguageSelectorPortrait()
}

@TvPreview
@Composable
fun PreviewLanguageSelectorTv() {
    // With LocalUiType set to TV, uiType becomes TV, so labels are uppercased, there is no close
    // button and the first subtitle row is focused. deviceType is still Mobile.
    CompositionLocalProvider(LocalUiType provides UiType.TV) {
        PreviewLanguageSelectorPortrait()
    }
}
