package se.tv4.nordicplayer.video

// Provider used for server-side ad stitching.
enum class SsaiProvider { VELNODEX, PRISM }
