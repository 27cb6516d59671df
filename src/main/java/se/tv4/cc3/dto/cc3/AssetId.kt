/*
 * Sendable cast message carrying an asset id, with its type fixed to assetId.
 */
package se.tv4.cc3.dto.cc3

data class AssetId(val value: String) : SendableCastMessage {
    val type = "assetId"
}
