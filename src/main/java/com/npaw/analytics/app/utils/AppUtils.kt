/*
 * Static helpers that fill parameter maps for app analytics requests and resolve the app's display
 * name. Each populate method writes into the map it is passed, or a new empty one, but only when
 * its input is non-null or non-empty. It then returns that same map, so one call's result can be
 * passed into the next to build a single map.
 */
package com.npaw.analytics.app.utils

import android.content.Context
import com.npaw.analytics.core.util.StringUtil

class AppUtils {
    companion object {
        @JvmStatic
        fun populateScreenNameParams(
            screenName: String?,
            params: MutableMap<String, String> = mutableMapOf()
        ): MutableMap<String, String> {
            screenName?.let {
                // Both keys get the same value: a screen name of "Home" gives page=Home and
                // route=Home.
                params["page"] = it
                params["route"] = it
            }

            return params
        }

        @JvmStatic
        fun populateEventNameParams(eventName: String?, params: MutableMap<String, String> = mutableMapOf()): MutableMap<String, String> {
            eventName?.let {
                params["name"] = it
            }

            return params
        }

        @JvmStatic
        fun populateDimensionsParams(
            dimensions: Map<String, String>,
            params: MutableMap<String, String> = mutableMapOf()
        ): MutableMap<String, String> {
            // An empty map adds no key, so any existing dimensions entry is kept; a non-empty one
            // is serialized by StringUtil.toString.
            if (dimensions.isNotEmpty()) {
                params["dimensions"] = StringUtil.toString(dimensions)
            }

            return params
        }

        @JvmStatic
        fun populateMetricsParams(
            metrics: Map<String, Double>,
            params: MutableMap<String, String> = mutableMapOf(),
        ): MutableMap<String, String> {
            if (metrics.isNotEmpty()) {
                params["values"] = StringUtil.toString(metrics)
            }

            return params
        }

        // Prefers the label resource, falling back to the non-localized label.
        @JvmStatic
        fun getApplicationName(context: Context?): String {
            // Kept when context is null, or when there is no label resource and no non-localized
            // label.
            var applicationName = "Unknown"
            if (context != null) {
                context.applicationInfo.let {
                    val stringId = it.labelRes
                    // A labelRes of 0 means the app sets no string resource for its label.
                    applicationName = if (stringId == 0) {
                        it.nonLocalizedLabel?.toString() ?: "Unknown"
                    } else {
                        context.getString(stringId)
                    }
                }
            }

            return applicationName
        }
    }
}
