/*
 * Lists media container formats plus an Unknown entry, and toString gives each as its
 * "ContainerTypes."-prefixed string.
 */
package com.brimerix.unifiedsender.constants

enum class ContainerTypes(val type: String) {
  Mp2Ts("ContainerTypes.Mp2Ts"),
  Mp3("ContainerTypes.Mp3"),
  Mp4("ContainerTypes.Mp4"),
  Mp4Cmaf("ContainerTypes.Mp4Cmaf"),
  Mp4IsoBmff("ContainerTypes.Mp4IsoBmff"),
  Unknown("ContainerTypes.Unknown");

  override fun toString(): String = this.type
}
