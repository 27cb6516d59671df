/*
 * Turns a LanguageTrack into a localized label for the player UI, so it must run inside
 * composition because every label comes from stringResource. A track whose role is
 * DESCRIBES_MUSIC_AND_SOUND gets a fixed role label whatever its language. Any other track has its
 * language code cut down to its first letters-only segment. That segment is then matched against
 * the constants here, using a short or a long table chosen by the caller. A code with no match is
 * shown as the segment itself, and a track with no language code yields null.
 */
package se.tv4.nordicplayer.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import se.tv4.nordicplayer.R
import se.tv4.nordicplayer.state.LanguageRole
import se.tv4.nordicplayer.state.LanguageTrack

/**
 * The codes below are compared by exact, case-sensitive string equality against the cleaned track
 * code, so they must stay lowercase and letters only. For example, a track code "EN-us" reduces to
 * "EN", matches nothing and is shown as "EN".
 */
internal const val Danish = "da"
internal const val German = "de"
internal const val Greek = "el"
internal const val English = "en"
internal const val Spanish = "es"
internal const val Estonian = "et"
internal const val Finnish = "fi"
internal const val French = "fr"
internal const val Croatian = "hr"
internal const val Italian = "it"
internal const val Japanese = "ja"
internal const val Icelandic = "is"
internal const val Polish = "pl"
internal const val Portuguese = "pt"
internal const val Russian = "ru"
internal const val Swedish = "sv"
internal const val Turkish = "tr"
internal const val Ukrainian = "uk"
internal const val Norwegian = "no"
internal const val Norwegian_B = "nb"
internal const val Lithuanian = "lt"
internal const val Latvian = "lv"
internal const val Serbian = "sr"
internal const val Bulgarian = "bg"
internal const val Hungarian = "hu"
internal const val Macedonian = "mk"
internal const val Romanian = "ro"
internal const val Chinese = "zh"
internal const val Arabic = "ar"
internal const val Slovak = "sk"
internal const val Hebrew = "he"
internal const val Persian = "fa"
internal const val Czech = "cs"
internal const val Albanian = "sq"
internal const val Dutch = "nl"
internal const val Slovenian = "sl"
/**
 * Three-letter codes such as this one only match when the whole first segment of the track code is
 * exactly these letters. "qhix" would not match.
 */
internal const val HearingImpaired = "qhi"
internal const val Zulu = "zu"
internal const val VisualImpaired = "qvi"
internal const val Hindi = "hi"
internal const val Special_qaa = "qa"

/**
 * The second group holds codes that are labelled by what the track is, not by a language name.
 * They are looked up through the same when blocks as the language codes.
 */
internal const val OriginalLanguage = "qol"
internal const val Special_qbb = "qd"
internal const val VoiceSubtitling = "qas"
internal const val VoiceOverSubtitles = "qaf"
internal const val AiGeneratedSubtitles = "qai"
internal const val ArenaSound = "qad"
internal const val ProgramSubtitles = "qag"
internal const val UndefinedLanguage = "und"
internal const val Special_nol = "qc"

/**
 * The caller picks the table: short = true gives the compact labels, and false gives the full
 * ones. The result is null only when languageCode is null.
 */
@Composable
fun LanguageTrack.getLanguageDisplayString(short: Boolean): String? {
    // These roles should not get names by languages but should be displayed as a role
    if (role == LanguageRole.DESCRIBES_MUSIC_AND_SOUND) {
        // The short and long role labels are separate resources, chosen by the same flag that
        // picks the table further down.
        return stringResource(
            if (short) R.string.player_language_role_direct_short else R.string.language_role_direct
        )
    }

    // A null languageCode skips the let block entirely, and the function then returns null.
    return languageCode?.let { langCode ->
        val code = langCode.split(Regex("[^a-zA-Z]")).getOrNull(0) ?: return@let null
        // The outer when only picks the table. Both inner when blocks work the same way: the first
        // matching constant gives the resource, and anything else falls through to the raw
        // segment.
        when {
            short -> when (code) {
                // Short labels come from the *_short resources. The role-style codes near the end
                // of this table partly reuse the long-form resources.
                Danish -> stringResource(R.string.language_dk_short)
                German -> stringResource(R.string.language_de_short)
                VisualImpaired -> stringResource(R.string.language_qvi_short)
                Finnish -> stringResource(R.string.language_fi_short)
                English -> stringResource(R.string.language_en_short)
                Spanish -> stringResource(R.string.language_es_short)
                Arabic -> stringResource(R.string.language_ar_short)
                Estonian -> stringResource(R.string.language_et_short)
                HearingImpaired -> stringResource(R.string.language_qhi_short)
                French -> stringResource(R.string.language_fr_short)
                Croatian -> stringResource(R.string.language_hr_short)
                Italian -> stringResource(R.string.language_it_short)
                Japanese -> stringResource(R.string.language_ja_short)
                Icelandic -> stringResource(R.string.language_is_short)
                Portuguese -> stringResource(R.string.language_pt_short)
                Polish -> stringResource(R.string.language_pl_short)
                Bulgarian -> stringResource(R.string.language_bg_short)
                Turkish -> stringResource(R.string.language_tr_short)
                Swedish -> stringResource(R.string.language__sv_short)
                Slovak -> stringResource(R.string.language_sk_short)
                Russian -> stringResource(R.string.language_ru_short)
                Romanian -> stringResource(R.string.language_ro_short)
                Norwegian -> stringResource(R.string.language_no_short)
                Dutch -> stringResource(R.string.language_nl_short)
                Lithuanian -> stringResource(R.string.language_lt_short)
                Latvian -> stringResource(R.string.language_lv_short)
                Macedonian -> stringResource(R.string.language_mk_short)
                Hungarian -> stringResource(R.string.language_hu_short)
                Czech -> stringResource(R.string.language_cs_short)
                Serbian -> stringResource(R.string.language_sr_short)
                Ukrainian -> stringResource(R.string.language_uk_short)
                Chinese -> stringResource(R.string.language_zh_short)
                Albanian -> stringResource(R.string.language_sq_short)
                Slovenian -> stringResource(R.string.language_sl_short)
                Hindi -> stringResource(R.string.language_hi_short)
                Persian -> stringResource(R.string.language_fa_short)
                Hebrew -> stringResource(R.string.language_he_short)
                Greek -> stringResource(R.string.language_el_short)
                // No names
                ArenaSound -> stringResource(R.string.language_qad_short)
                // These three codes use the same resource in both tables, so their short and long
                // labels are the same text.
                VoiceOverSubtitles -> stringResource(R.string.language__qaf)
                ProgramSubtitles -> stringResource(R.string.language__qag)
                VoiceSubtitling -> stringResource(R.string.language__qas)
                // OriginalLanguage and UndefinedLanguage share one label, so "qol" and "und"
                // display the same.
                OriginalLanguage, UndefinedLanguage -> stringResource(R.string.language__qol)
                // Any segment not listed above falls to else and is shown as is. This includes
                // uppercase variants and codes such as Zulu that are declared but not listed in
                // this table.
                Special_qbb -> stringResource(R.string.language_qd_short)
                else -> code
            }

            else -> when (code) {
                // Long labels come from the resources without the _short suffix. The order of the
                // branches does not matter, because every constant is a distinct string.
                Danish -> stringResource(R.string.language_dk)
                German -> stringResource(R.string.language__de)
                Finnish -> stringResource(R.string.language__fi)
                VisualImpaired -> stringResource(R.string.language_qvi)
                English -> stringResource(R.string.language__en)
                Spanish -> stringResource(R.string.language__es)
                Arabic -> stringResource(R.string.language_ar)
                Estonian -> stringResource(R.string.language_et)
                HearingImpaired -> stringResource(R.string.language_qhi)
                French -> stringResource(R.string.language__fr)
                Croatian -> stringResource(R.string.language_hr)
                Italian -> stringResource(R.string.language_it)
                Japanese -> stringResource(R.string.language_ja)
                Icelandic -> stringResource(R.string.language_is)
                AiGeneratedSubtitles -> stringResource(R.string.language__qai)
                Portuguese -> stringResource(R.string.language_pt)
                Polish -> stringResource(R.string.language_pl)
                Bulgarian -> stringResource(R.string.language_bg)
                Turkish -> stringResource(R.string.language_tr)
                Slovak -> stringResource(R.string.language_sk)
                Swedish -> stringResource(R.string.language__sv)
                Russian -> stringResource(R.string.language_ru)
                Romanian -> stringResource(R.string.language_ro)
                Norwegian -> stringResource(R.string.language_no)
                Lithuanian -> stringResource(R.string.language_lt)
                Latvian -> stringResource(R.string.language_lv)
                Dutch -> stringResource(R.string.language__nl)
                // "nb" uses the same resource as "no", so both codes show the same full label.
                Norwegian_B -> stringResource(R.string.language_no)
                Macedonian -> stringResource(R.string.language_mk)
                Hungarian -> stringResource(R.string.language_hu)
                Czech -> stringResource(R.string.language_cs)
                Serbian -> stringResource(R.string.language_sr)
                Ukrainian -> stringResource(R.string.language_uk)
                Chinese -> stringResource(R.string.language_zh)
                Albanian -> stringResource(R.string.language_sq)
                Slovenian -> stringResource(R.string.language_sl)
                Hindi -> stringResource(R.string.language_hi)
                Persian -> stringResource(R.string.language_fa)
                Hebrew -> stringResource(R.string.language_he)
                Greek -> stringResource(R.string.language_el)
                // No names
                ArenaSound -> stringResource(R.string.language_qad)
                VoiceOverSubtitles -> stringResource(R.string.language__qaf)
                ProgramSubtitles -> stringResource(R.string.language__qag)
                VoiceSubtitling -> stringResource(R.string.language__qas)
                // As in the short table, original and undefined language share the "qol" label.
                OriginalLanguage, UndefinedLanguage -> stringResource(R.string.language__qol)

                // Unmatched segments in long mode also come back unchanged, so the caller can
                // receive a bare code instead of a localized name.
                Special_qbb -> stringResource(R.string.language_qd)
                else -> code
            }
        }
    }
}
