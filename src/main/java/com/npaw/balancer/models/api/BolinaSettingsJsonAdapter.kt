/*
 * Converts BolinaSettings to and from a JSON object with Moshi, using one Int adapter for both
 * fields. fromJson skips unknown names, throws on a JSON null for either field, and clears one
 * mask bit for each field it reads. If both fields were read, it calls the primary constructor.
 * Otherwise it passes the mask to Kotlin's default-arguments constructor, which is found by
 * reflection once and then cached, so omitted fields take their declared defaults. toJson always
 * writes both fields.
 */
package com.npaw.balancer.models.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class BolinaSettingsJsonAdapter(
  moshi: Moshi
) : JsonAdapter<BolinaSettings>() {
  private val options: JsonReader.Options = JsonReader.Options.of("minimumQualityRequired",
      "activationThreshold")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "minimumQualityRequired")

  @Volatile
  private var constructorRef: Constructor<BolinaSettings>? = null

  override fun toString(): String = "GeneratedJsonAdapter(BolinaSettings)"

  override fun fromJson(reader: JsonReader): BolinaSettings {
    var minimumQualityRequired: Int = 0
    var activationThreshold: Int = 0
    // Every bit starts set: bit 0 stands for minimumQualityRequired and bit 1 for
    // activationThreshold. A bit that is still set tells the defaults constructor to use that
    // parameter's default.
    var mask: Int = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          minimumQualityRequired = intAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("minimumQualityRequired", "minimumQualityRequired", reader)
          mask = mask and 1.inv()
        }
        1 -> {
          activationThreshold = intAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("activationThreshold", "activationThreshold", reader)
          mask = mask and 2.inv()
        }
      }
    }
    reader.endObject()
    // For example, JSON holding only activationThreshold leaves mask at 0xfffffffd rather than
    // 0xfffffffc, so parsing goes on to the reflective path.
    if (mask == 0xfffffffc.toInt()) {
      return BolinaSettings(minimumQualityRequired, activationThreshold)
    }
    var localConstructor: Constructor<BolinaSettings>? = constructorRef
    if (localConstructor == null) {
      localConstructor = this.constructorRef ?: BolinaSettings::class.java.getDeclaredConstructor(
          Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,  Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    }
    return localConstructor.newInstance(minimumQualityRequired, activationThreshold, mask, null)
  }

  override fun toJson(writer: JsonWriter, value_: BolinaSettings?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("minimumQualityRequired")
    intAdapter.toJson(writer, value_.minimumQualityRequired)
    writer.name("activationThreshold")
    intAdapter.toJson(writer, value_.activationThreshold)
    writer.endObject()
  }
}
