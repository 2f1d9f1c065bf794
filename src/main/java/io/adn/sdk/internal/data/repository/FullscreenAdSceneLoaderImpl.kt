/*
 * Loads and caches the assets each fullscreen ad scene needs, choosing a loader by scene kind:
 * videos go through the video loader, images and promoted-app icons through the file loader, and
 * HTML through a new MRAID controller. loadSceneAssets checks a per-uuid cache first and, on a
 * miss, loads the asset and stores the result with putIfAbsent. Failures are cached as well, so a
 * scene stays failed until removeSceneAssets drops its entry. For HTML scenes, the scene's loading
 * strategy decides whether content is only fetched or also loaded into the controller ahead of
 * display.
 */
package io.adn.sdk.internal.data.repository

import android.app.Activity
import io.adn.sdk.internal.common.logger.Logger
import io.adn.sdk.internal.domain.model.VideoPreloadStrategy
import io.adn.sdk.internal.domain.model.ad.FileContentType
import io.adn.sdk.internal.domain.model.ad.FullscreenAdScene
import io.adn.sdk.internal.domain.model.ad.HtmlContent
import io.adn.sdk.internal.domain.model.ad.LoadingStrategy
import io.adn.sdk.internal.domain.model.ad.SceneAsset
import io.adn.sdk.internal.domain.repository.AdFileLoader
import io.adn.sdk.internal.domain.repository.FullscreenAdSceneLoader
import io.adn.sdk.internal.ui.common.mraid.MraidControllerImpl
import io.adn.sdk.internal.ui.common.mraid.MraidPlacementType
import java.util.concurrent.ConcurrentHashMap

internal class FullscreenAdSceneLoaderImpl(
    private val fileLoader: AdFileLoader,
    private val videoLoader: AdVideoLoader,
) : FullscreenAdSceneLoader {

    // Loaded scene results keyed by scene uuid, failures included.
    private val sceneResultCache = ConcurrentHashMap<String, Result<SceneAsset>>()

    override suspend fun loadSceneAssets(activity: Activity, scene: FullscreenAdScene): Result<SceneAsset> {
        val sceneUuid = scene.uuid
        // Two concurrent misses for the same uuid can both run a load. The result that wins
        // putIfAbsent is returned to both callers, and the other result is discarded.
        return sceneResultCache[sceneUuid]
            ?: loadSceneAsset(activity, scene).let { newResult ->
                // putIfAbsent returns prev result or null if was added
                sceneResultCache.putIfAbsent(sceneUuid, newResult) ?: newResult
            }
    }

    override fun removeSceneAssets(uuid: String) {
        // Dropping the entry makes the next loadSceneAssets call for this uuid load the scene
        // again, even after a cached failure.
        sceneResultCache.remove(uuid)
    }

    override suspend fun loadPromotedAppAsset(assetUrl: String) =
        fileLoader.loadAdFile(assetUrl, FileContentType.Image)

    override fun getPromotedAppAsset(assetUrl: String) =
        fileLoader.getAdFile(assetUrl, FileContentType.Image)

    /**
     * The when is exhaustive over the scene subtypes, so adding a subtype forces a branch to be
     * written here.
     */
    private suspend fun loadSceneAsset(activity: Activity, scene: FullscreenAdScene): Result<SceneAsset> = when (scene) {
        is FullscreenAdScene.Video ->
            loadVideoAsset(scene.url, scene.preloadStrategy)

        is FullscreenAdScene.Image ->
            loadImageAsset(scene.url)

        is FullscreenAdScene.Html ->
            loadHtmlAsset(activity, scene.content, scene.config.loadingStrategy)

        is FullscreenAdScene.PromotedAppCard ->
            loadImageAsset(scene.promotedApp.iconUrl ?: "")
    }

    /**
     * A failure is logged and still returned; on success the file resource is wrapped as an image
     * asset.
     */
    private suspend fun loadImageAsset(url: String) = fileLoader.loadAdFile(
        fileUrl = url,
        fileType = FileContentType.Image,
    ).onFailure { Logger.e(TAG, it) }.map(SceneAsset::Image)

    private suspend fun loadVideoAsset(url: String, strategy: VideoPreloadStrategy) = videoLoader.load(
        videoUrl = url,
        strategy = strategy,
    ).onFailure { Logger.e(TAG, it) }.map(SceneAsset::Video)

    private suspend fun loadHtmlAsset(
        activity: Activity,
        htmlContent: HtmlContent,
        strategy: LoadingStrategy,
    ) = when (strategy) {
        LoadingStrategy.DownloadOnly -> {
            loadHtmlAssetWithoutPreloading(htmlContent)
        }

        LoadingStrategy.DownloadAndPreload -> {
            loadHtmlAssetWithPreloading(activity, htmlContent)
        }
    }

    private suspend fun loadHtmlAssetWithoutPreloading(html: HtmlContent): Result<SceneAsset.Html> {
        // Each HTML load gets its own controller, and the returned asset carries it. The
        // await-load setting is applied before any content branch runs.
        val mraidController = MraidControllerImpl(MraidPlacementType.Interstitial)
        mraidController.awaitHtmlLoadEvent(html.awaitHtmlLoadEvent)
        return when (html) {
            is HtmlContent.Downloadable -> {
                fileLoader.loadAdFile(
                    html.url,
                    FileContentType.Html,
                ).map {
                    // Only Downloadable content uses the file loader, and a download failure is
                    // returned unchanged.
                    SceneAsset.Html.FileBased(mraidController, it, isPreloaded = false)
                }
            }
            is HtmlContent.NonDownloadable -> {
                // For NonDownloadable content, the url itself is passed on as the asset's content.
                Result.success(SceneAsset.Html.ContentBased(mraidController, html.url, isPreloaded = false))
            }
            is HtmlContent.Embedded -> {
                Result.success(SceneAsset.Html.ContentBased(mraidController, html.content, isPreloaded = false))
            }
        }
    }

    private suspend fun loadHtmlAssetWithPreloading(
        activity: Activity,
        html: HtmlContent,
    ): Result<SceneAsset.Html> {
        val mraidController = MraidControllerImpl(MraidPlacementType.Interstitial)
        mraidController.awaitHtmlLoadEvent(html.awaitHtmlLoadEvent)
        return when (html) {
            is HtmlContent.Downloadable -> {
                // The file is loaded into the controller only after a successful download. A
                // failure from either the download or the controller load becomes the scene's
                // result.
                fileLoader.loadAdFile(
                    html.url,
                    FileContentType.Html,
                ).fold(
                    onSuccess = { fileResource ->
                        mraidController.load(activity, fileResource.file).map {
                            SceneAsset.Html.FileBased(mraidController, fileResource, isPreloaded = true)
                        }
                    },
                    onFailure = Result.Companion::failure,
                )
            }

            is HtmlContent.Embedded -> {
                // isPreloaded = true marks that the controller has already loaded this content
                // before display.
                mraidController.load(activity, html.content).map {
                    SceneAsset.Html.ContentBased(mraidController, html.content, isPreloaded = true)
                }
            }

            is HtmlContent.NonDownloadable -> {
                mraidController.load(activity, html.url).map {
                    SceneAsset.Html.ContentBased(mraidController, html.url, isPreloaded = true)
                }
            }
        }
    }

    private companion object {
        /**
         * This tag is used when logging image and video load failures.
         */
        private const val TAG = "FullscreenAdSceneLoader"
    }
}
