/*
 * Prebuilt getCurrentMedia message whose JSON is a fixed literal, not Gson output.
 */
@file:JvmName("RequestCurrentMediaKt")

package se.tv4.cc3.dto.cc3

val REQUEST_CURRENT_MEDIA: SendableCastMessage = object : SendableCastMessage {
    override fun toJsonString() = """{ "type": "getCurrentMedia" }"""
}
