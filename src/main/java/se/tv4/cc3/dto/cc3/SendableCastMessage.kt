/*
 * Messages serialize themselves; the default runs Gson over the implementing object's fields.
 */
package se.tv4.cc3.dto.cc3

import com.google.gson.Gson

interface SendableCastMessage {
    fun toJsonString(): String = Gson().toJson(this)
}
