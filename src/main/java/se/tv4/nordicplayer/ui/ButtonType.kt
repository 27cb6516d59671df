/*
 * Three button kinds, with ordinals zero to two in declaration order.
 */
package se.tv4.nordicplayer.ui

enum class ButtonType {
    Regular,
    Dark,
    Main
}
