package com.brimerix.unifiedsender.messaging

import com.brimerix.unifiedsender.constants.SenderTypes
import com.brimerix.unifiedsender.dto.ClientInformation
import org.json.JSONObject

/**
 * Session Connect message
 *
 * @property clientInformation with information about the app playing.
 * @property senderId of the registered sender, if any.
 */
data class SessionConnectMessage(
    val senderId: String? = null,
    val clientInformation: ClientInformation? = null
) {

    /**
     * Build JSONObject from this object with defaults.
     *
     * @return JSONObject
     */
    fun toJsonObject(): JSONObject {
        // Builds {"type": "Session.Connect", "sender": {...}}. The sender object always carries
        // type, senderVersion, receiver and services. It carries id and client only when they are
        // present.
        val connectMessage = JSONObject()

        // Type of message
        connectMessage.put("type", "Session.Connect")

        // Sender sub object
        val sender = JSONObject()

        // Sender id (omitted when null)
        sender.putOpt("id", senderId)

        // Set sender type
        sender.put("type", SenderTypes.Android)

        // Set sender version
        sender.put("senderVersion", unifiedSenderLibraryVersion)

        // Set sender receiver property
        val receiver = JSONObject()
        receiver.put("receiverVersion", unifiedReceiverLibraryVersion)
        sender.put("receiver", receiver)

        // Set sender services property
        val services = JSONObject()
        services.put("cmore", cMoreServiceVersion)
        services.put("telia", teliaServiceVersion)
        sender.put("services", services)

        // Client information (if available)
        if (clientInformation != null) {
            // When clientInformation is null, the "client" key is left out entirely rather than
            // written as JSON null.
            sender.put("client", clientInformation.toJsonObject())
        }

        // Add sender sub object
        connectMessage.put("sender", sender)

        return connectMessage
    }

    /**
     * These getters return fixed strings, so every connect message reports the same sender,
     * receiver and service versions. Changing one changes what every receiver is told.
     */
    private val unifiedSenderLibraryVersion get() = "1.3.4"
    private val unifiedReceiverLibraryVersion get() = "3.0.0"
    private val cMoreServiceVersion get() = "2.0.0"
    private val teliaServiceVersion get() = "2.0.0"
}
