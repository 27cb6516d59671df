package com.npaw.extensions

/**
 * Returns the valid (that is, non-zero) difference between the value of [property] in [first] and [second].
 *
 * @param first object from which [second] will be subtracted
 * @param second object which will be subtracted
 * @param property lambda expression, used for selecting which property of type [Double] will be subtracted
 *
 * @return `null` if [first] is `null` or the property value in [first] is `null`, or the property does not change between [first] and [second]; otherwise, the difference between the property values will be returned
 */
fun <T : Any?> deltaDouble(first: T?, second: T?, property: T.() -> Double?): Double? {
    val firstValue = first?.property() ?: return null
    // A missing second object or value counts as zero, so the result is firstValue itself.
    val secondValue = second?.property() ?: .0

    // Equal values give null; for example, 7.5 minus 5.0 gives 2.5, while 5.0 minus 5.0 gives
    // null.
    return (firstValue - secondValue).takeIf { it != .0 }
}

/**
 * Returns the valid (that is, non-zero) difference between the value of [property] in [first] and [second].
 *
 * @param first object from which [second] will be subtracted
 * @param second object which will be subtracted
 * @param property lambda expression, used for selecting which property of type [Integer] will be subtracted
 *
 * @return `null` if [first] is `null` or the property value in [first] is `null`, or the property does not change between [first] and [second]; otherwise, the difference between the property values will be returned
 */
fun <T : Any?> deltaInt(first: T?, second: T?, property: T.() -> Int?): Int? {
    val firstValue = first?.property() ?: return null
    val secondValue = second?.property() ?: 0

    // For example, first 10 and second 4 give 6, and an absent second gives 10; overflow wraps
    // silently.
    return (firstValue - secondValue).takeIf { it != 0 }
}

/**
 * Returns the valid (that is, non-zero) difference between the value of [property] in [first] and [second].
 *
 * @param first object from which [second] will be subtracted
 * @param second object which will be subtracted
 * @param property lambda expression, used for selecting which property of type [Long] will be subtracted
 *
 * @return `null` if [first] is `null` or the property value in [first] is `null`, or the property does not change between [first] and [second]; otherwise, the difference between the property values will be returned
 */
fun <T : Any?> deltaLong(first: T?, second: T?, property: T.() -> Long?): Long? {
    val firstValue = first?.property() ?: return null
    val secondValue = second?.property() ?: 0L

    // Long subtraction can also wrap without throwing, and equal values give null.
    return (firstValue - secondValue).takeIf { it != 0L }
}
