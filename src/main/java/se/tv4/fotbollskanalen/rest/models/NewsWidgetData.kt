/*
 * Holds one news-widget item as Gson decodes it; every text field may be null, and Serializable
 * lets instances be placed in Intent extras or Bundles.
 */
package se.tv4.fotbollskanalen.rest.models

import java.io.Serializable

data class NewsWidgetData(val title: String?,
                          val date: String?,
                          val category: String?,
                          val link: String?,
                          val image_url: String?,
                          val link_url: String?,
                          val image_rounded: Boolean = false): Serializable
