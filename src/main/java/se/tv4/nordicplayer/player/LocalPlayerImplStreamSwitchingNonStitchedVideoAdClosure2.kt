package se.tv4.nordicplayer.player

/**
 * Selects the ad to use: the current ad when a stream switch type is set, otherwise the stream switch ad.
 */
internal class LocalPlayerImplStreamSwitchingNonStitchedVideoAdClosure2(
) : suspend (NonInsertedVideoAd?, StreamTypeInfo, NonInsertedVideoAd?) -> NonInsertedVideoAd? {
    override suspend fun invoke(
        ad: NonInsertedVideoAd?,
        streamTypeInfo: StreamTypeInfo,
        streamSwitchAd: NonInsertedVideoAd?
    ): NonInsertedVideoAd? {
        // Once a switch type is set, the current ad is returned even if null, with no fallback.
        return if (streamTypeInfo.streamSwitchType != null) ad else streamSwitchAd
    }
}
