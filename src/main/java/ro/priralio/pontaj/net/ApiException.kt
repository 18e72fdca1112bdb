package ro.priralio.pontaj.net

/**
 * An API error carrying the HTTP status code alongside the error message.
 */
class ApiException(val statusCode: Int, message: String) : RuntimeException(message)
