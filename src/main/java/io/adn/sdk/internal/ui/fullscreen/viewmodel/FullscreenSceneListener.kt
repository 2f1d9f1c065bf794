package io.adn.sdk.internal.ui.fullscreen.viewmodel

import io.adn.sdk.internal.domain.error.AdException
import io.adn.sdk.internal.domain.model.ad.ClickData
import io.adn.sdk.internal.domain.model.ad.FullscreenAdScene

/** What a scene tells the ad that shows it. */
internal interface FullscreenSceneListener {
    fun onSceneDisplayed(scene: FullscreenAdScene)

    fun onPrivacyPolicyClicked()

    fun onSceneClicked(scene: FullscreenAdScene, clickData: ClickData)

    /**
     * Each call names its scene, so one listener can serve every scene of the ad.
     */
    fun onSceneError(scene: FullscreenAdScene, exception: AdException)

    fun onSceneClose(scene: FullscreenAdScene)
}
