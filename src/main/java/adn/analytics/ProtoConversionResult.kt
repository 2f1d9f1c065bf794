package adn.analytics

/** The Base64 of the encoded message, and the problems met while filling it. */
data class ProtoConversionResult(
    val protobufBase64: String,
    val errors: List<String>,
)
