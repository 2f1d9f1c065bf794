package io.adn.sdk.internal.common.model

/** Something that holds resources until it is destroyed. */
interface Destroyable {
    fun destroy()
}
