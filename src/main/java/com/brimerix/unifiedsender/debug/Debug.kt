/*
 * Sends debugging commands to the receiver as JSON text through the session's unified message
 * channel. Each method returns the session's Boolean result unchanged.
 */
package com.brimerix.unifiedsender.debug

import com.brimerix.unifiedsender.session.Session
import org.json.JSONObject

class Debug(private val session: Session)
{
	fun remoteReload(): Boolean
	{
		return sendUnifiedMessage("{\"type\":\"Command.Reload\"}")
	}

	fun sendUnifiedMessage(obj: JSONObject): Boolean
	{
		return session.sendUnifiedMessage(obj)
	}

	fun sendUnifiedMessage(message: String): Boolean
	{
		return session.sendUnifiedMessage(message)
	}

	fun showNotification(notification: String, duration: Double = 5.0): Boolean
	{
		// The duration in seconds becomes milliseconds as a Double, so the default 5.0 is written
		// as 5000.0. JSONObject.quote escapes and quotes the notification text.
		return sendUnifiedMessage("{" +
			"\"type\":\"Command.Notification\"," +
			"\"notification\":" + JSONObject.quote(notification) + "," +
			"\"duration\":" + (duration * 1000) +
		"}")
	}

	fun toggleOverlay(enable: Boolean): Boolean
	{
		return sendUnifiedMessage("{" +
			"\"type\":\"Debug.Overlay\"," +
			"\"enable\":" + enable +
		"}")
	}
}
