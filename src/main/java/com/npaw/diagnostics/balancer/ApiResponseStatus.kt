/*
 * Models the outcome of a settings request as None, as Success carrying the settings, or as one of
 * several Error kinds, each with a readable description. from maps a thrown exception to an Error.
 * HTTP failures are inspected by status code and error body, socket and unknown-host failures get
 * connection hints, and anything else keeps its message.
 */
package com.npaw.diagnostics.balancer

import com.npaw.balancer.models.api.Settings
import java.net.SocketException
import java.net.UnknownHostException
import retrofit2.HttpException

internal sealed interface ApiResponseStatus {
    object None : ApiResponseStatus

    sealed class Error(val description: String) : ApiResponseStatus

    class HttpError(code: Int) : Error("HTTP Error $code")
    class HttpErrorWithBody(code: Int, bodyString: String) : Error("HTTP Error $code: $bodyString")
    class SocketError(socketException: SocketException) : Error("Check your internet connection: ${socketException.message ?: "Socket Exception"}")
    object UnreachableServer : Error("Could not reach the API Server, check your internet connection")
    object InvalidAccountCode : Error("Invalid account code")
    object InvalidProfile : Error("Default profile not set, or selected profile does not exist")
    class UnknownError(throwable: Throwable) : Error(throwable.message ?: "Unknown Error")

    class Success(val settings: Settings) : ApiResponseStatus

    companion object {
        fun from(throwable: Throwable): Error {
            return when (throwable) {
                is HttpException -> {
                    val code = throwable.code()
                    // Reads the error body as text; a missing response or body leads to a plain
                    // HttpError with only the code.
                    val bodyString = throwable.response()?.errorBody()?.string()

                    when {
                        bodyString == null -> HttpError(code)
                        // Only these two code-and-marker pairs get dedicated errors, so a 400
                        // whose body lacks the marker becomes HttpErrorWithBody.
                        code == 400 && bodyString.contains("ERROR_INVALID_ACCOUNT") -> InvalidAccountCode
                        code == 500 && bodyString.contains("ERROR_CONFIGURATION_NOT_FOUND") -> InvalidProfile
                        else -> HttpErrorWithBody(code, bodyString)
                    }
                }
                is SocketException -> SocketError(throwable)
                is UnknownHostException -> UnreachableServer
                else -> UnknownError(throwable)
            }
        }
    }
}
