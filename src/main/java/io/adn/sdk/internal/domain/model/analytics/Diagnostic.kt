package io.adn.sdk.internal.domain.model.analytics

import io.adn.sdk.internal.domain.constants.AnalyticsConstants
import io.adn.sdk.internal.domain.model.ad.DismissOrigin
import io.adn.sdk.internal.domain.model.ad.FullscreenAdScene
import io.adn.sdk.internal.domain.model.ad.NativeAdAsset
import io.adn.sdk.internal.domain.model.ad.toAnalyticsType
import io.adn.sdk.internal.domain.model.ad.creativeAnalyticsType
import io.adn.sdk.internal.domain.model.ad.deliveryAnalyticsMode
import io.adn.sdk.internal.domain.model.ui.RenderingState
import io.adn.sdk.publisher.AdnClickElement

/** What every diagnostic event of one reporter carries: the SDK session and the ad it is about. */
class DiagnosticAdCache {
    /**
     * Each field stays null until it is set.
     */
    var initStartDate: String? = null
    var sessionId: String? = null
    var bidId: String? = null
    var adPlacement: String? = null
    var showStartedDate: String? = null
}

/** One diagnostic event, as sent. */
data class DiagnosticEvent(
    val id: String,
    val creationDate: String,
    val name: String,
    val bidId: String?,
    val sdkInitDate: String?,
    val sdkSessionId: String?,
    val adPlacement: String?,
    val tags: Map<String, Any?>,
)

/** The job a diagnostic event is about: its name and its own tags. */
sealed class DiagnosticEventBuilder(val name: String) {
    /**
     * The base builder adds no tags; each subclass supplies its own.
     */
    open fun tags(): Map<String, Any?> = emptyMap()

    class TokenGeneration : DiagnosticEventBuilder("token_generation")

    /** A fullscreen ad's show, closed by [DismissOrigin]. */
    class FullscreenAdShow : DiagnosticEventBuilder("fullscreen_ad_show") {
        // This stays null until an origin is given, and the tag is still sent, with a null value.
        private var closeSource: String? = null

        fun updateCloseSourceProperty(origin: DismissOrigin) {
            closeSource = origin.name.lowercase()
        }

        override fun tags() = mapOf("close_source" to closeSource)
    }

    /** One scene's show: its kind, delivery, last buffered position and whether it closed itself. */
    class FullscreenSceneShow(private val scene: FullscreenAdScene) : DiagnosticEventBuilder("fullscreen_scene_show") {
        private var bufferingPosition: Double? = null
        /**
         * This is false unless it is set.
         */
        private var autoClose = false

        fun updateBufferingPosition(positionSec: Double) {
            bufferingPosition = positionSec
        }

        fun updateAutoCloseProperty(autoClose: Boolean) {
            this.autoClose = autoClose
        }

        /**
         * The scene tags come first; with map +, the keys on the right win on a clash.
         */
        override fun tags() = sceneTags(scene) + mapOf("buffering_position" to bufferingPosition, "auto_close" to autoClose)
    }

    class FullscreenAdClick(private val scene: FullscreenAdScene) : DiagnosticEventBuilder("fullscreen_ad_click") {
        private var elementId: String? = null

        fun updateElementIdProperty(element: AdnClickElement) {
            // The element's name is sent as is, not lowercased as close_source is.
            elementId = element.name
        }

        override fun tags() = sceneTags(scene) + mapOf(AnalyticsConstants.ELEMENT_ID to elementId)
    }

    class FullscreenSceneSkipped(
        private val scene: FullscreenAdScene,
        private val sceneRenderingState: RenderingState,
    ) : DiagnosticEventBuilder("fullscreen_scene_skipped") {
        /**
         * This is the state's simple class name, such as "Progress", "Success" or "Failure".
         */
        override fun tags() = sceneTags(scene) + mapOf("rendering_state" to sceneRenderingState.javaClass.simpleName)
    }

    /** A native ad's media shown: its kind and last buffered position. */
    internal class NativeAdShow(private val asset: NativeAdAsset.Media) : DiagnosticEventBuilder("native_ad_show") {
        private var bufferingPosition: Double? = null

        /**
         * This clears the position so that a later report does not send one from an earlier show.
         */
        fun resetState() {
            bufferingPosition = null
        }

        fun updateBufferingPosition(positionSec: Double) {
            bufferingPosition = positionSec
        }

        override fun tags() = mapOf("creative_type" to asset.toAnalyticsType(), "buffering_position" to bufferingPosition)
    }

    /**
     * The creative type is passed in, where the other builders derive it from a scene or an asset.
     */
    class MeasurementSession(private val creativeType: String) : DiagnosticEventBuilder("measurement_session") {
        override fun tags() = mapOf("creative_type" to creativeType)
    }
}

/**
 * The tags shared by every scene event: the index, the creative type, and a delivery mode that is
 * null for non-video scenes.
 */
private fun sceneTags(scene: FullscreenAdScene): Map<String, Any?> = mapOf(
    AnalyticsConstants.SCENE_INDEX to scene.index,
    "creative_type" to scene.creativeAnalyticsType(),
    AnalyticsConstants.DELIVERY_MODE to scene.deliveryAnalyticsMode(),
)
