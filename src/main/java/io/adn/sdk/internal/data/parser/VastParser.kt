/*
 * Parses VAST XML into a VastDocument. parse builds a DOM, checks the root, and takes the first Ad
 * and its InLine, or else its Wrapper. From that body it collects impressions, error URLs,
 * extensions, verifications and, through parseCreative, the creatives. Whether the body is a
 * Wrapper decides the rules. A Wrapper must name its next document and may have no creatives. An
 * InLine must have at least one creative, and each of its linear creatives needs a media file. Any
 * failure comes back as a failed Result.
 */
package io.adn.sdk.internal.data.parser

import io.adn.sdk.internal.domain.error.AdError
import io.adn.sdk.internal.domain.error.AdException
import io.adn.sdk.internal.domain.model.ad.VastAdEntity
import io.adn.sdk.internal.domain.model.ad.VastCreative
import io.adn.sdk.internal.domain.model.ad.VastExtension
import io.adn.sdk.internal.domain.model.ad.VastResource
import io.adn.sdk.internal.domain.model.ad.VastTrackingEvent
import io.adn.sdk.internal.domain.model.ad.toOffsetMillis
import io.adn.sdk.internal.thirdparty.omsdk.model.AdMeasurementVerificationResource
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.InputSource

/** One parsed VAST document: an InLine ad, or a Wrapper pointing at the next document. */
internal data class VastDocument(
    val ad: VastAdEntity,
    val wrapperUri: String?,
    val errorUrls: List<String>,
)

/** Reads VAST XML: the first `<Ad>`'s impressions, linear and companion creatives, extensions and verifications. */
internal class VastParser {

    fun parse(xml: String): Result<VastDocument> = runCatching {
        // Trimming first lets text with leading whitespace parse, since an XML declaration must
        // open the document.
        val root = runCatching {
            DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(InputSource(StringReader(xml.trim()))).documentElement
        }.getOrElse { throw AdException(AdError.VastParsingError, "not XML: ${it.message}") }
        if (root.tagName != "VAST") throw AdException(AdError.VastParsingError, "root is <${root.tagName}>")
        // Only the first Ad is read; any later Ad elements are ignored.
        val ad = root.children("Ad").firstOrNull() ?: throw AdException(AdError.VastParsingError, "no <Ad>")
        // When an Ad holds both, InLine wins and the Wrapper is ignored.
        val body = ad.children("InLine").firstOrNull() ?: ad.children("Wrapper").firstOrNull()
            ?: throw AdException(AdError.VastParsingError, "no <InLine> or <Wrapper>")
        // A Wrapper with an empty or missing VASTAdTagURI fails, because texts drops blank values.
        val wrapperUri = body.takeIf { it.tagName == "Wrapper" }?.let { wrapper ->
            wrapper.texts("VASTAdTagURI").firstOrNull() ?: throw AdException(AdError.VastParsingError, "no <VASTAdTagURI>")
        }
        val creatives = body.children("Creatives").flatMap { it.children("Creative") }.flatMap { parseCreative(it, isInLine = wrapperUri == null) }
        // A Wrapper with no creatives is accepted, as only InLine ads must supply them.
        if (wrapperUri == null && creatives.isEmpty()) throw AdException(AdError.VastParsingError, "no creatives")
        // Missing attributes read as "" from the DOM and are mapped to null. A Verification
        // without a JavaScriptResource is dropped.
        VastDocument(
            ad = VastAdEntity(
                creatives = creatives,
                impressionTracking = body.texts("Impression"),
                extensions = body.children("Extensions").flatMap { it.children("Extension") }.map { extension ->
                    VastExtension(
                        name = extension.getAttribute("type").ifEmpty { null },
                        customEvents = extension.children("CustomTracking").flatMap { it.texts("Tracking") },
                    )
                },
                adVerifications = body.children("AdVerifications").flatMap { it.children("Verification") }.mapNotNull { verification ->
                    verification.texts("JavaScriptResource").firstOrNull()?.let { url ->
                        AdMeasurementVerificationResource(
                            vendorKey = verification.getAttribute("vendor").ifEmpty { null },
                            url = url,
                            parameters = verification.texts("VerificationParameters").firstOrNull(),
                        )
                    }
                },
            ),
            wrapperUri = wrapperUri,
            errorUrls = body.texts("Error"),
        )
    }

    /** A Wrapper's linear creative may carry only trackers: the media file is required in InLine ads alone. */
    private fun parseCreative(creative: Element, isInLine: Boolean): List<VastCreative> {
        // An empty id attribute becomes null; companions without their own id fall back to this
        // one.
        val id = creative.getAttribute("id").ifEmpty { null }
        // The first MediaFile with text is used, so a blank one ahead of it is skipped. In a
        // Wrapper none may be found, and the URL is then "".
        val linear = creative.children("Linear").map { linear ->
            val mediaFile = linear.children("MediaFiles").flatMap { it.children("MediaFile") }
                .firstOrNull { it.text().isNotEmpty() }
            if (mediaFile == null && isInLine) throw AdException(AdError.VastParsingError, "linear creative without <MediaFile>")
            val clicks = linear.children("VideoClicks")
            VastCreative.Linear(
                id = id,
                mediaFileUrl = mediaFile?.text().orEmpty(),
                deliveryMode = mediaFile?.getAttribute("delivery")?.ifEmpty { null },
                durationMillis = linear.texts("Duration").firstOrNull()?.toOffsetMillis(),
                clickThroughUrl = clicks.flatMap { it.texts("ClickThrough") }.firstOrNull(),
                clickTracking = clicks.flatMap { it.texts("ClickTracking") },
                tracking = linear.children("TrackingEvents").flatMap { it.children("Tracking") }.map {
                    // The event and URL are kept as found, even when empty; an offset is null when
                    // absent.
                    VastTrackingEvent(it.getAttribute("event"), it.text(), it.getAttribute("offset").ifEmpty { null })
                },
            )
        }
        // The type comes from renderingMode, else adSlotID, else null. Resources are listed images
        // first, then HTML, then iframes.
        val companions = creative.children("CompanionAds").flatMap { it.children("Companion") }.map { companion ->
            VastCreative.Companion(
                id = companion.getAttribute("id").ifEmpty { id },
                type = companion.getAttribute("renderingMode").ifEmpty { companion.getAttribute("adSlotID") }.ifEmpty { null },
                resources = companion.texts("StaticResource").map { VastResource.Image(it) } +
                    companion.texts("HTMLResource").map { VastResource.Html(it) } +
                    companion.texts("IFrameResource").map { VastResource.IFrame(it) },
                clickThroughUrl = companion.texts("CompanionClickThrough").firstOrNull(),
                clickTracking = companion.texts("CompanionClickTracking"),
            )
        }
        // Linear creatives come before companions in the result.
        return linear + companions
    }

    /**
     * Only direct child elements count, unlike getElementsByTagName, so same-named elements nested
     * deeper are not picked up.
     */
    private fun Element.children(tag: String): List<Element> =
        (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { it.tagName == tag }

    private fun Element.text(): String = textContent.trim()

    /**
     * Values are trimmed and blank ones dropped, so callers never get "" from texts.
     */
    private fun Element.texts(tag: String): List<String> = children(tag).map { it.text() }.filter { it.isNotEmpty() }
}
