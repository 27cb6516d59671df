/*
 * Gives the core a singleton of the shared string helpers.
 */
package com.npaw.core.util

import com.npaw.shared.utils.StringUtils

object StringUtil : StringUtils()
