/*
 * Tests the stream, load-request and metadata mappers on small JSON inputs and on cast
 * MediaMetadata. It checks how encryption fields and their defaults are mapped, when an
 * advertisement type is recognised, and how release dates and series numbers go into a load
 * request and back out.
 */
package com.brimerix.unifiedsender.mappers

import com.brimerix.unifiedsender.constants.AdvertisementTypes
import com.brimerix.unifiedsender.constants.CipherModeTypes
import com.brimerix.unifiedsender.constants.CipherTypes
import com.brimerix.unifiedsender.constants.PaddingTypes
import com.brimerix.unifiedsender.dto.Content
import com.brimerix.unifiedsender.dto.Encryption
import com.brimerix.unifiedsender.dto.Metadata
import com.brimerix.unifiedsender.dto.SeriesMetadata
import com.brimerix.unifiedsender.dto.request.Load
import com.google.android.gms.cast.MediaMetadata
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StreamMappingTest {
    /**
     * The !! also checks that StreamMapper returns an object even for "{}". The result is null
     * when the JSON has no encryption block.
     */
    private fun encryption(json: String): Encryption? = StreamMapper.map(JSONObject(json))!!.encryption

    @Test
    fun encryptionMapsCipherAndModeAndDefaultsThePaddingByMode() {
        assertEquals(
            Encryption(CipherTypes.Aes128, CipherModeTypes.Cbcs, PaddingTypes.Pkcs7),
            encryption("""{"encryption":{"cipher":"CipherTypes.Aes128","cipherMode":"CipherModeTypes.Cbcs"}}""")
        )
        assertEquals(
            Encryption(CipherTypes.Aes128, CipherModeTypes.Ctr, PaddingTypes.None),
            encryption("""{"encryption":{"cipher":"CipherTypes.Aes128","cipherMode":"CipherModeTypes.Ctr"}}""")
        )
        assertEquals(
            PaddingTypes.ZeroLength,
            encryption("""{"encryption":{"cipherMode":"CipherModeTypes.Ctr","padding":"PaddingTypes.ZeroLength"}}""")!!.padding
        )
        assertEquals(
            Encryption(CipherTypes.Unknown, CipherModeTypes.Unknown, PaddingTypes.Pkcs7),
            encryption("""{"encryption":{"cipher":"aes-256","cipherMode":"cbc","padding":"pkcs5"}}""")
        )
        assertNull(encryption("{}"))
    }

    @Test
    fun advertisementTypeIsVelnodexOnlyWhenNamed() {
        // Only the full prefixed name is recognised; the bare "Velnodex" maps to None.
        assertEquals(AdvertisementTypes.Velnodex, StreamMapper.map(JSONObject("""{"advertisementType":"AdvertisementTypes.Velnodex"}"""))!!.advertisementType)
        assertEquals(AdvertisementTypes.None, StreamMapper.map(JSONObject("""{"advertisementType":"Velnodex"}"""))!!.advertisementType)
    }

    @Test
    fun loadRequestCarriesReleaseDateAndSeriesAndTheyMapBack() {
        fun metadataOf(releaseDate: String): MediaMetadata {
            // The series data carries season 2 and episode 0, so a zero episode number must still
            // reach the cast metadata.
            val metadata = Metadata("MetadataTypes.TvShow", "Match", releaseDate = releaseDate, series = SeriesMetadata("Allsvenskan", 2, 0))
            return LoadRequestMapper.map(Load(Content("free", "a1", "video", "se", "vod", metadata))).mediaInfo.metadata!!
        }

        val withOffset = metadataOf("2021-03-04T06:06:07+01:00")
        // Worked example: 06:06:07 at +01:00 is 05:06:07 UTC on 2021-03-04. That is 1614816000 s
        // for midnight plus 18367 s, which is 1614834367000 ms.
        assertEquals(1614834367000L, withOffset.getDate(MediaMetadata.KEY_RELEASE_DATE).timeInMillis)
        assertEquals(listOf(MediaMetadata.MEDIA_TYPE_TV_SHOW, 2, 0), listOf(withOffset.mediaType, withOffset.getInt(MediaMetadata.KEY_SEASON_NUMBER), withOffset.getInt(MediaMetadata.KEY_EPISODE_NUMBER)))
        // A release date that cannot be parsed leaves the key unset, and no error is raised.
        assertNull(metadataOf("next week").getDate(MediaMetadata.KEY_RELEASE_DATE))

        val back = MetadataMapper.map(LoadRequestMapper.map(Load(Content("free", "a1", "video", "se", "vod", Metadata("MetadataTypes.Movie", "Match", releaseDate = "2021-03-04")))).mediaInfo)!!
        // A release date given as a day only comes back as UTC midnight in full ISO form with
        // milliseconds, and the Movie type survives the round trip.
        assertEquals(listOf("MetadataTypes.Movie", "2021-03-04T00:00:00.000Z"), listOf(back.type, back.releaseDate))
    }
}
