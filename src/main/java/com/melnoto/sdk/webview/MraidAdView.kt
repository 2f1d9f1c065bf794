package com.melnoto.sdk.webview

import android.annotation.SuppressLint
import android.app.Activity
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import com.melnoto.sdk.fullscreen.FullscreenMraidListener
import com.melnoto.sdk.fullscreen.FullscreenViewListener

/**
 * Shows MRAID markup. The page gets a small `mraid` object whose commands come back as mraid://
 * links: close, open(url) and useCustomClose(flag); any other link followed is a click.
 */
@SuppressLint("ViewConstructor", "SetJavaScriptEnabled")
internal class MraidAdView(
    activity: Activity,
    markup: String,
    supports: ArrayList<String>,
    private val viewListener: FullscreenViewListener,
    private val mraidListener: FullscreenMraidListener
) : WebView(activity) {

    /** True when the creative shows its own close control (mraid.useCustomClose(true)). */
    var useCustomClose = markup.contains("useCustomClose(true)")
        private set
    private var closeButton: Button? = null

    init {
        settings.javaScriptEnabled = true
        webViewClient = object : WebViewClient() {
            @Deprecated("Kept for API 21 to 23")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val uri = Uri.parse(url)
                if (uri.scheme == "mraid") command(uri) else viewListener.onClick(url)
                return true
            }
        }
        // Each supported feature becomes a quoted string in a JavaScript array: video and sms give
        // 'video','sms'.
        val features = supports.joinToString(",") { "'$it'" }
        val bridge = "<script>window.mraid={getVersion:function(){return '2.0'},getState:function(){return 'default'}," +
            "isViewable:function(){return true},addEventListener:function(){},removeEventListener:function(){}," +
            "supports:function(f){return [$features].indexOf(f)>=0}," +
            "close:function(){location.href='mraid://close'}," +
            "open:function(u){location.href='mraid://open?url='+encodeURIComponent(u)}," +
            "useCustomClose:function(b){location.href='mraid://useCustomClose?shouldUseCustomClose='+b}};</script>"
        // The exact mraid.js script tag is swapped for the bridge. Markup without that tag gets
        // the bridge prepended instead, so the object exists either way.
        val page = markup.replace("<script src=\"mraid.js\"></script>", bridge)
        loadDataWithBaseURL(null, if (page.contains(bridge)) page else bridge + page, "text/html", "UTF-8", null)
    }

    /**
     * The button is hidden only by a later useCustomClose(true) command; the value read from the
     * markup at construction is not applied to it.
     */
    fun setCloseButton(button: Button) {
        closeButton = button
    }

    private fun command(uri: Uri) {
        when (uri.host) {
            "close" -> mraidListener.onClose(this)
            "open" -> uri.getQueryParameter("url")?.let { viewListener.onClick(it) }
            "useCustomClose" -> {
                // Any value other than true turns custom close off, but only true changes the
                // button, so turning it off does not show the button again.
                useCustomClose = uri.getQueryParameter("shouldUseCustomClose") == "true"
                if (useCustomClose) closeButton?.visibility = View.GONE
            }
        }
    }
}
