/*
 * Wraps the license JSON object; the license is null when the key is absent.
 */
package se.tv4.nordicplayer.service.data

import com.google.gson.annotations.SerializedName

data class DrmLicenseResponse(
    @SerializedName("license") val castlabsLicense: CastlabsLicense?
)
