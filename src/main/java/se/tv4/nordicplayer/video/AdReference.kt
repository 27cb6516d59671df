/*
 * Names one ad by pairing its ad break index with its ad index.
 */
package se.tv4.nordicplayer.video

data class AdReference(val adBreakIndex: AdBreakIndex, val adIndex: AdIndex)
