package se.tv4.nordicplayer.video

/**
 * Indicates the user's subscription tier.
 */
enum class UserTier {
    /**
     * Ad Video On-Demand
     */
    AVOD,

    /**
     * Hybrid Video On-Demand
     */
    HVOD,

    /**
     * Subscription Video On-Demand
     */
    SVOD,
}
