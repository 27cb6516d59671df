/*
 * Copies each received live flag, null included, into the player's internal live state.
 */
package se.tv4.nordicplayer.player

/**
 * Updates the internal live-state flag.
 */
internal class LocalPlayerImplClosure6x1(private val impl: LocalPlayerImpl) : suspend (Boolean?) -> Unit {
  override suspend operator fun invoke(b: Boolean?) {
    impl.internalIsLive.value = b
  }
}
