package io.oblatec.sdk

import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

/**
 * Dispatchers.Main needs an Android main looper; plain JVM tests must replace it.
 */
object OblatecSDK {
    /** Where the SDK's work on views runs. */
    internal val OBLATEC_MAIN_THREAD_DISPATCHER: CoroutineContext = Dispatchers.Main
}
