/*
 * Turns any failure from a network call into one short message for display. userFacingError
 * follows the cause chain to its innermost exception and picks text by its type: an HTTP error
 * uses an "error" or "message" string read from the response body, or else a fallback by status
 * code; I/O failures give the connectivity line, Moshi failures the load line, and anything else
 * its own message. Every path ends either in sanitizeMessage or in a fixed friendly string.
 * mapError applies this to a Result, and checkoutOrderError and orderReviewError put
 * screen-specific wording on top.
 */
package com.dorredor.data.repository

import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonEncodingException
import java.io.IOException
import retrofit2.HttpException

/**
 * The failure becomes a plain Exception holding only the mapped text, and the original throwable
 * is not kept as its cause. A later userFacingError call on it takes the else branch and returns
 * the same text, because every string sanitizeMessage or the fixed helpers produce passes
 * sanitizeMessage unchanged.
 */
fun <T> Result<T>.mapError(): Result<T> = fold(
    onSuccess = { Result.success(it) },
    onFailure = { Result.failure(Exception(userFacingError(it))) },
)

fun userFacingError(e: Throwable): String {
    // The else branch prefers the outer message and falls back to the root's, so a wrapper with no
    // message around a cause saying "Shop is closed" yields "The shop is closed right now. Please
    // try again later."
    val root = generateSequence(e) { it.cause }.last()
    return when (root) {
        is HttpException -> httpErrorMessage(root)
        is IOException -> networkFriendlyError()
        is JsonDataException, is JsonEncodingException -> loadContentError()
        else -> sanitizeMessage(e.message ?: root.message)
    }
}

private fun httpErrorMessage(e: HttpException): String {
    // If reading the error body throws, the result is an empty string, and statusFallback decides
    // the text.
    val body = runCatching { e.response()?.errorBody()?.string().orEmpty() }.getOrDefault("")
    // A parsed message is still sanitized, so a 404 whose body is {"message":"Not Found"} gives
    // the generic line rather than the load message that statusFallback would give.
    parseJsonMessage(body)?.let { return sanitizeMessage(it) }
    return statusFallback(e.code())
}

private fun parseJsonMessage(body: String): String? {
    if (body.isBlank()) return null
    // "error" wins over "message", but a non-string error value returns null, so
    // {"error":null,"message":"Shop is closed"} still yields "Shop is closed".
    return parseJsonField(body, "error") ?: parseJsonField(body, "message")
}

/**
 * This is a substring scan, not a JSON parser. It takes the first quoted occurrence of the key
 * anywhere in the body, then the string value after the colon, and returns null if the value is
 * not a string or never closes.
 */
private fun parseJsonField(body: String, key: String): String? {
    val marker = "\"$key\""
    var idx = body.indexOf(marker)
    if (idx < 0) return null
    idx = body.indexOf(':', idx + marker.length)
    if (idx < 0) return null
    // A value that is not a string, such as null or a number, gives no text.
    idx = (idx + 1 until body.length).firstOrNull { !body[it].isWhitespace() } ?: return null
    if (body[idx] != '"') return null
    val sb = StringBuilder()
    var i = idx + 1
    while (i < body.length) {
        when (val c = body[i]) {
            '\\' -> {
                if (i + 1 >= body.length) return null
                when (body[i + 1]) {
                    '"' -> sb.append('"')
                    '\\' -> sb.append('\\')
                    '/' -> sb.append('/')
                    'n' -> sb.append('\n')
                    'r' -> sb.append('\r')
                    't' -> sb.append('\t')
                    else -> sb.append(body[i + 1])
                }
                i += 2
            }
            '"' -> return sb.toString()
            else -> {
                sb.append(c)
                i++
            }
        }
    }
    // Reaching the end without a closing quote counts as no value.
    return null
}

fun sanitizeMessage(message: String?): String {
    if (message.isNullOrBlank()) return friendlyGeneric()
    // Messages in Retrofit's "HTTP 500 ..." form are replaced before any other check.
    if (message.startsWith("HTTP ", ignoreCase = true)) return friendlyGeneric()
    if (isTechnicalMessage(message)) return friendlyGeneric()
    // Table keys match exactly and with case, while the earlier technical check ignores case, so
    // any key containing a technical word never reaches this table.
    return when (message) {
        "Invalid credentials" -> "Incorrect username or password"
        "Something went wrong. Please try again." -> friendlyGeneric()
        "This location is outside our delivery range. Please call us directly to arrange delivery." ->
            "This location is outside our delivery range. Please call us directly to arrange delivery."
        "Order must contain at least one item" -> "Your cart is empty."
        "Delivery not available beyond 10km" ->
            "This location is outside our delivery range. Please call us directly to arrange delivery."
        "Shop is closed" -> "The shop is closed right now. Please try again later."
        "Access denied" -> "You don't have permission to do that."
        "Invalid session", "Missing bearer token" -> "Please log in again."
        else -> message
    }
}

/**
 * Any of these substrings hides the whole message, even one meant for users: "Unexpected quantity"
 * contains "expected" and becomes the generic line.
 */
private fun isTechnicalMessage(message: String): Boolean {
    val lower = message.lowercase()
    if (lower in listOf(
            "internal server error",
            "bad request",
            "not found",
            "unauthorized",
            "forbidden",
        )
    ) {
        return true
    }
    if (lower.contains("something went wrong")) return true
    return lower.contains("server") ||
        lower.contains("exception") ||
        lower.contains("nullpointer") ||
        lower.contains("stacktrace") ||
        lower.contains("sqlstate") ||
        lower.contains("org.springframework") ||
        lower.contains("org.hibernate") ||
        lower.contains("java.lang") ||
        lower.contains("kotlin.") ||
        lower.contains("retrofit") ||
        lower.contains("for input string") ||
        lower.contains("non-null value") ||
        lower.contains("json") ||
        lower.contains("expected") ||
        lower.contains("connection refused") ||
        lower.contains("failed to connect") ||
        lower.contains("unable to resolve host") ||
        lower.contains("timeout") ||
        lower.contains("timed out") ||
        lower.startsWith("http ") ||
        (lower.contains("error") && lower.contains("jdbc"))
}

/**
 * Used only when the body had no usable string field; 502 to 504 count as connectivity trouble,
 * and 500 or any other unlisted code gives the generic line.
 */
private fun statusFallback(code: Int): String = when (code) {
    401 -> "Incorrect username or password"
    403 -> "You don't have permission to do that."
    404 -> loadContentError()
    400 -> "Please check your details and try again."
    409 -> "We couldn't place that order. Check your details and try again."
    502, 503, 504 -> networkFriendlyError()
    else -> friendlyGeneric()
}

/**
 * userFacingError never returns this text, so the comparison in checkoutOrderError matches it only
 * when it is passed in again as an exception's own message.
 */
private fun checkoutFriendlyError(): String =
    "We couldn't place your order. Please try again."

private fun loadContentError(): String =
    "We couldn't load this right now. Please try again."

private fun networkFriendlyError(): String =
    "We couldn't reach the bakery. Check your internet connection and try again."

private fun friendlyGeneric(): String =
    "We encountered a problem. Please try again."

/**
 * A case-insensitive substring test, which is also true for the 400 and 409 fallbacks, since both
 * contain "check your details".
 */
fun isLandmarkValidationMessage(message: String): Boolean {
    val lower = message.lowercase()
    return lower.contains("landmark") ||
        lower.contains("address note") ||
        lower.contains("required fields") ||
        lower.contains("check your details")
}

fun checkoutOrderError(e: Throwable): String {
    val root = generateSequence(e) { it.cause }.last()
    if (root is IOException) return networkFriendlyError()
    val mapped = userFacingError(e)
    // A 500 with an empty body maps to the generic line and becomes the order-specific one, while
    // specific text such as the 409 fallback is kept.
    return if (mapped == checkoutFriendlyError() || mapped == friendlyGeneric()) {
        checkoutFriendlyError()
    } else {
        mapped
    }
}

fun orderReviewError(e: Throwable): String {
    val root = generateSequence(e) { it.cause }.last()
    if (root is IOException) return networkFriendlyError()
    val mapped = userFacingError(e)
    // A 404 with no message gives the load line, which becomes the rating-save text; only the two
    // exact server phrases below are reworded.
    if (mapped == friendlyGeneric() || mapped == loadContentError() || mapped == checkoutFriendlyError()) {
        return "We couldn't save your rating. Please try again."
    }
    return when (mapped) {
        "Only delivered orders can be rated" -> "You can only rate orders after delivery."
        "Rating must be between 1 and 5" -> "Please choose a rating between 1 and 5."
        else -> mapped
    }
}

fun Throwable.userMessage(): String = userFacingError(this)

/** Cleans up API message text. */
fun String?.asUserMessage(): String = sanitizeMessage(this)
