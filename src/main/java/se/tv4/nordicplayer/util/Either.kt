/*
 * A two-case result type holding either a success value or an error value, with fold to branch on
 * it and getOrReturn to unwrap a success.
 */
package se.tv4.nordicplayer.util

sealed class Either<out A, out B> {
    data class Error<B>(val value: B) : Either<Nothing, B>()
    data class Success<A>(val value: A) : Either<A, Nothing>()

    inline fun fold(onSuccess: (A) -> Unit, onError: (B) -> Unit) {
        when (this) {
            is Success -> onSuccess(value)
            is Error -> onError(value)
        }
    }

    /**
     * Because the function is inline, onError may leave the caller with a non-local return instead
     * of throwing.
     */
    inline fun getOrReturn(onError: (B) -> Nothing): A {
        return when (this) {
            is Success -> value;
            is Error -> onError(value)
        }
    }
}
