package io.oblatec.internal.omid

/** The OM SDK service script, loaded once by [loadScript] on first use. */
internal class OmidJsProvider(loadScript: () -> String) {
    /**
     * Synchronized lazy: loads once across threads; if loadScript throws, the next call retries
     * it.
     */
    private val script by lazy(loadScript)

    fun getOmidJs(): String = script
}
