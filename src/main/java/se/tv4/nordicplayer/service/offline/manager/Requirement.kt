/*
 * Download conditions that setRequirements turns into media3 Requirements flags.
 */
package se.tv4.nordicplayer.service.offline.manager

enum class Requirement {
    DeviceStorageNotLow,
    Network,
    NetworkUnmetered
}
