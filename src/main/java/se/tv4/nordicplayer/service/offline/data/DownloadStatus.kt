/*
 * Lists the states a download can report, each with a fixed display string.
 */
package se.tv4.nordicplayer.service.offline.data

enum class DownloadStatus {
    Starting,
    Queued,
    Stopped,
    Downloading,
    Completed,
    Failed,
    Removing,
    Restarting,
    None;

    /**
     * Every branch returns the constant's own name, so the result matches the enum's name for each
     * value.
     */
    override fun toString(): String {
        return when (this) {
            Starting -> "Starting"
            Downloading -> "Downloading"
            Completed -> "Completed"
            Failed -> "Failed"
            Queued -> "Queued"
            Removing -> "Removing"
            Restarting -> "Restarting"
            Stopped -> "Stopped"
            None -> "None"
        }
    }
}
