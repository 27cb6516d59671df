/*
 * Lets shared code name the FastData configuration as Config.
 */
package com.npaw.shared.core.nqs

typealias Config = com.npaw.analytics.core.fastdata.FastDataConfig
