package io.adn.sdk.internal.domain.usecase

import android.app.Activity
import io.adn.sdk.internal.domain.model.ad.AdPromotedApp
import io.adn.sdk.internal.domain.model.ad.FullscreenAdScene
import io.adn.sdk.internal.domain.model.ad.SceneAsset
import io.adn.sdk.internal.domain.repository.FullscreenAdSceneLoader
import java.io.File

/** A scene's assets for its view model: loaded through the shared scene loader, dropped on destroy. */
internal class PrepareFullscreenSceneAssetsUseCase(private val sceneLoader: FullscreenAdSceneLoader) {
    /**
     * The shared loader keeps the result, so repeated calls for one scene reuse it.
     */
    suspend fun loadSceneAsset(activity: Activity, scene: FullscreenAdScene): Result<SceneAsset> =
        sceneLoader.loadSceneAssets(activity, scene)

    /**
     * Removal is by uuid, which drops the loader's kept asset for every user of that scene.
     */
    fun clearSceneAssets(scene: FullscreenAdScene) = sceneLoader.removeSceneAssets(scene.uuid)

    /** The promoted app's icon when it is already stored; null otherwise. */
    fun loadPromotedAppAsset(promotedApp: AdPromotedApp): File? =
        promotedApp.iconUrl?.let { sceneLoader.getPromotedAppAsset(it)?.file }
}
