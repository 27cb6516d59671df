package se.tv4.nordicplayer.player

/**
 * Selects the ad-immunity remaining time: the second value if it is
 * not null, otherwise the first.
 */
internal class LocalPlayerImplAdImmunityRemainingMsClosure2 : suspend (Long?, Long?) -> Long? {
  /**
   * A null second value falls back to the first. Both null gives null.
   */
  override suspend operator fun invoke(l: Long?, l1: Long?): Long? = l1 ?: l
}
