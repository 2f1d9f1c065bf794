package io.adn.sdk.internal.domain.model.analytics

/** What every diagnostic event of one reporter carries: the SDK session and the ad it is about. */
class DiagnosticAdCache {
    var initStartDate: String? = null
    var sessionId: String? = null
    var bidId: String? = null
    var adPlacement: String? = null
    var showStartedDate: String? = null
}

/** One diagnostic event, as sent. */
data class DiagnosticEvent(
    val id: String,
    val creationDate: String,
    val name: String,
    val bidId: String?,
    val sdkInitDate: String?,
    val sdkSessionId: String?,
    val adPlacement: String?,
    val tags: Map<String, Any?>,
)

/** The job a diagnostic event is about: its name and its own tags. */
sealed class DiagnosticEventBuilder(val name: String) {
    open fun tags(): Map<String, Any?> = emptyMap()

    class TokenGeneration : DiagnosticEventBuilder("token_generation")
}
