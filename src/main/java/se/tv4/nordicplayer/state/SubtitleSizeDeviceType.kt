/*
 * Device kinds that SubtitleSize.defaultSize maps to a default subtitle size.
 */
package se.tv4.nordicplayer.state

enum class SubtitleSizeDeviceType {
	Tv,
	Mobile,
	Tablet,
}
