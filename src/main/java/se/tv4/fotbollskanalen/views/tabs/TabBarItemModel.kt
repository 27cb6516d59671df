/*
 * Serializable tab-bar entry whose optional moreTabs list nests further entries of the same type.
 */
package se.tv4.fotbollskanalen.views.tabs

import kotlinx.serialization.Serializable

@Serializable
data class TabBarItemModel(
    val index: Int,
    val title: String,
    val icon: String,
    val path: String,
    val moreTabs: List<TabBarItemModel>? = null
)
