/*
 * Four subtitle sizes, with a default size chosen for each device type.
 */
package se.tv4.nordicplayer.state

enum class SubtitleSize {
	Small,
	Medium,
	Large,
	XLarge,
	;

	companion object {
		/**
		 * The when is exhaustive, so any new device type must get a default here before it
		 * compiles.
		 */
		fun defaultSize(type: SubtitleSizeDeviceType) =
			when (type) {
				SubtitleSizeDeviceType.Tv -> Medium
				SubtitleSizeDeviceType.Mobile -> Small
				SubtitleSizeDeviceType.Tablet -> Medium
			}
	}
}
