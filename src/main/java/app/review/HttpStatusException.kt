package app.review

/** A failure that reaches the caller with an HTTP status and a message for the user. */
class HttpStatusException(val status: Int, message: String) : RuntimeException(message)
