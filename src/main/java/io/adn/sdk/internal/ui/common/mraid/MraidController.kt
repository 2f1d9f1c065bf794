package io.adn.sdk.internal.ui.common.mraid

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import io.adn.sdk.internal.domain.error.AdError
import io.adn.sdk.internal.domain.error.AdException
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * value is what the creative's mraid.getPlacementType() returns.
 */
enum class MraidPlacementType(val value: String) {
    Inline("inline"),
    Interstitial("interstitial"),
}

/** What the creative asks for: to open a link, or to close. */
interface MraidListener {
    fun onOpen(url: String, userInitiated: Boolean)

    fun onClose()
}

/** An HTML creative's web view with the MRAID bridge: loaded ahead, then shown by AdHtmlWebView. */
interface MraidController {
    /**
     * Null before the first load and after destroy.
     */
    val webView: WebView?

    var listener: MraidListener?

    fun awaitHtmlLoadEvent(await: Boolean)

    /**
     * Reads the file and loads its text as markup.
     */
    suspend fun load(activity: Activity, file: File): Result<Unit>

    /** [content] is markup, or a page's http(s) URL. */
    suspend fun load(activity: Activity, content: String): Result<Unit>

    /** Tells the creative it is shown: state default, viewable, ready. */
    fun prepareForDisplay()

    fun destroy()
}

/**
 * A WebView with `window.mraid` (version, state, placement type, open, close, listeners) injected
 * before the creative. A load is complete at once, or on the page's load event when it has to be
 * awaited (a page loaded from its URL), failing after [LOAD_TIMEOUT_MS].
 */
internal class MraidControllerImpl(private val placementType: MraidPlacementType) : MraidController {
    override var webView: WebView? = null
        private set
    override var listener: MraidListener? = null
    /**
     * Must be set before load; it only decides whether load waits for the page.
     */
    private var awaitLoadEvent = false

    override fun awaitHtmlLoadEvent(await: Boolean) {
        awaitLoadEvent = await
    }

    /**
     * A read error returns as a failure without touching the web view; the read runs off the main
     * thread.
     */
    override suspend fun load(activity: Activity, file: File): Result<Unit> =
        runCatching { withContext(Dispatchers.IO) { file.readText() } }.fold({ load(activity, it) }, Result.Companion::failure)

    @SuppressLint("SetJavaScriptEnabled")
    override suspend fun load(activity: Activity, content: String): Result<Unit> = withContext(Dispatchers.Main) {
        val loaded = CompletableDeferred<Unit>()
        // The view is reused, so a later load replaces the page in it; after destroy, a new view
        // is made.
        val view = webView ?: WebView(activity).also { webView = it }
        view.setBackgroundColor(Color.TRANSPARENT)
        view.settings.javaScriptEnabled = true
        // The page reaches this object by the BRIDGE name. WebView calls its methods on a
        // background thread, not the main thread.
        view.addJavascriptInterface(Bridge(), BRIDGE)
        view.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                // Only the first page finish counts; later completes are ignored.
                loaded.complete(Unit)
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Every navigation the page starts is reported as a user open, and returning true
                // keeps it out of the view.
                listener?.onOpen(request.url.toString(), userInitiated = true)
                return true
            }
        }
        // An http(s) URL is loaded as is, without the script below.
        if (content.startsWith("http://") || content.startsWith("https://")) {
            view.loadUrl(content)
        } else {
            // The script comes before the markup so that window.mraid exists when the creative's
            // own scripts run.
            view.loadDataWithBaseURL(null, "<script>${mraidJs()}</script>$content", "text/html", "UTF-8", null)
        }
        // When not awaiting, this succeeds at once. Otherwise the page has 10 s; on timeout
        // withTimeoutOrNull gives null.
        if (!awaitLoadEvent || withTimeoutOrNull(LOAD_TIMEOUT_MS) { loaded.await() } != null) {
            Result.success(Unit)
        } else {
            Result.failure(AdException(AdError.AssetPreloadError, "HTML not loaded in $LOAD_TIMEOUT_MS ms"))
        }
    }

    override fun prepareForDisplay() {
        // The guard keeps a page without the script, such as one loaded from its URL, from
        // throwing.
        webView?.evaluateJavascript("window.mraid && mraid._ready();", null)
    }

    override fun destroy() {
        webView?.destroy()
        webView = null
        listener = null
    }

    /**
     * The state starts at 'loading', and isViewable is true only once _ready sets 'default'.
     * _ready fires stateChange, viewableChange and ready, in that order.
     */
    private fun mraidJs() = """
        (function(){var l={},s='loading';function f(e,a){(l[e]||[]).forEach(function(c){c.apply(null,a)})}
        window.mraid={getVersion:function(){return '3.0'},getState:function(){return s},
        getPlacementType:function(){return '${placementType.value}'},isViewable:function(){return s==='default'},
        addEventListener:function(e,c){(l[e]=l[e]||[]).push(c)},
        removeEventListener:function(e,c){l[e]=(l[e]||[]).filter(function(x){return x!==c})},
        open:function(u){$BRIDGE.open(u)},close:function(){$BRIDGE.close()},useCustomClose:function(){},
        _ready:function(){s='default';f('stateChange',['default']);f('viewableChange',[true]);f('ready',[])}};})();
    """.trimIndent()

    private inner class Bridge {
        @JavascriptInterface
        fun open(url: String) {
            listener?.onOpen(url, userInitiated = true)
        }

        @JavascriptInterface
        fun close() {
            listener?.onClose()
        }
    }

    private companion object {
        const val BRIDGE = "AdnMraidBridge"
        const val LOAD_TIMEOUT_MS = 10_000L
    }
}
