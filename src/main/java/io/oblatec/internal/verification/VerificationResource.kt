package io.oblatec.internal.verification

/** A verification script that an ad asks the measurement session to load. */
internal data class VerificationResource(
    val url: String,
    val vendorKey: String? = null,
    val parameters: String? = null,
)
