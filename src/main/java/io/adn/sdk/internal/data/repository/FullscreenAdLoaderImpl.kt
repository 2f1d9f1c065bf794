package io.adn.sdk.internal.data.repository

import android.app.Activity
import io.adn.sdk.internal.data.mapper.mapToFullscreenAd
import io.adn.sdk.internal.domain.model.ad.BidResponse
import io.adn.sdk.internal.domain.model.ad.FullscreenAdEntity
import io.adn.sdk.internal.domain.repository.FullscreenAdLoader
import io.adn.sdk.internal.domain.repository.FullscreenAdSceneLoader
import io.adn.sdk.internal.domain.repository.VastLoader

/**
 * Reads the bid's VAST into scenes and prepares the first scene's asset, so that it shows at once;
 * a failed asset does not fail the load (the scene reports it when shown).
 */
internal class FullscreenAdLoaderImpl(
    private val vastLoader: VastLoader,
    private val sceneLoader: FullscreenAdSceneLoader,
) : FullscreenAdLoader {
    /**
     * Only the first scene is prepared here, and an ad with no scenes loads with nothing prepared.
     * mapCatching turns a mapping exception into a failed result.
     */
    override suspend fun load(activity: Activity, bidResponse: BidResponse): Result<FullscreenAdEntity> =
        vastLoader.load(bidResponse.adm)
            .mapCatching { it.mapToFullscreenAd(bidResponse) }
            .onSuccess { ad -> ad.scenes.firstOrNull()?.let { sceneLoader.loadSceneAssets(activity, it) } }
}
