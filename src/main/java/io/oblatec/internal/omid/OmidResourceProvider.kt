package io.oblatec.internal.omid

/** The OM resources of a session; the session controller holds it but calls no member yet. */
internal class OmidResourceProvider
