package se.tv4.nordicplayer.service.offline.manager

private const val REFRESH_INTERVAL_MS: Long = 500
