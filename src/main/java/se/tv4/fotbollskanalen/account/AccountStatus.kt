/*
 * Holds one account snapshot that Account.store copies into Prefs field by field.
 */
package se.tv4.fotbollskanalen.account

data class AccountStatus(
    val userId: String,
    val bbrToken: String,
    val avartarName: String,
    val genericAds: Boolean
)
