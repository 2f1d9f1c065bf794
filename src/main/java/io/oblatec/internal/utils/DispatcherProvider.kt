package io.oblatec.internal.utils

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** The dispatchers that the SDK's background work runs on. */
internal class DispatcherProvider(
    val io: CoroutineDispatcher = Dispatchers.IO,
)
