/*
 * An exception type that carries no message or cause of its own.
 */
package se.tv4.nordicplayer.ads

internal class EmptyAdResponseException : Exception()
