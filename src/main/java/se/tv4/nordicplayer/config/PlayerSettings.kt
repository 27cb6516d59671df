package se.tv4.nordicplayer.config

private fun getDefaultSubtitleFractionalSize(): Float {
    return 0.0533f
}
