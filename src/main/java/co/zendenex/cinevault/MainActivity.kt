/*
 * Hosts one web site in a full-screen WebView for phones and TVs, and lets the page hand playback
 * to a NativePlayer stacked above it in the same FrameLayout. Page JavaScript calls the inner
 * bridge class, whose methods parse JSON and post to the UI thread before driving the player;
 * player events return through sendToSite, which calls window.cvNativeEvent in the page. Back and
 * key input is resolved in a fixed order: native player, web fullscreen video, offline page, the
 * site's cvTvBack hook, then a double-press exit. These paths share the fullscreen view/callback
 * pair, the showingError flag and the last back-press time.
 */
package co.zendenex.cinevault

import android.app.Activity
import android.app.UiModeManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import org.json.JSONObject

/**
 * CineVault Android shell.
 *
 * ONE codebase for phone + TV. The site runs in a WebView, exactly like the browser.
 *
 * On top of that, the site can hand playback to the native player over the JS
 * bridge; it is drawn above the web layer and reports its events back to the site.
 *
 * Back handling: hardware BACK goes to the site first and only to the app when
 * the site does not handle it.
 */
class MainActivity : Activity() {
  private val homeUrl = "https://app.streaming.example/"
  private lateinit var web: WebView
  private lateinit var root: FrameLayout
  private lateinit var nativePlayer: NativePlayer
  /**
   * True when the UI mode reports television or the device declares the leanback feature; it is
   * computed once on first read.
   */
  private val isTv by lazy {
    val uiMode = getSystemService(UI_MODE_SERVICE) as UiModeManager
    uiMode.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
      packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
  }
  /**
   * Set by showOfflinePage and cleared only when a page whose URL starts with "http" finishes, so
   * the offline HTML loaded without a base URL does not clear it.
   */
  private var showingError = false
  /**
   * Non-null only between onShowCustomView and hideFullscreen; it is always set and cleared
   * together with fullscreenCallback.
   */
  private var fullscreenView: View? = null
  private var fullscreenCallback: WebChromeClient.CustomViewCallback? = null
  /**
   * Time of the last exit prompt in elapsedRealtime milliseconds, 0 until the first prompt.
   */
  private var lastBackAt = 0L

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    root = FrameLayout(this).apply { setBackgroundColor(Color.parseColor("#060D18")) }
    web = WebView(this).apply {
      setBackgroundColor(Color.parseColor("#060D18"))
      isFocusable = true
      isFocusableInTouchMode = true
    }
    // The page fills the root, and later overlays are added above it.
    root.addView(web, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    setContentView(root)
    if (isTv) hideSystemBars()

    // Native player overlays on top of the web layer.
    nativePlayer = NativePlayer(this, root, isTv) { type, payload ->
      sendToSite(type, payload)
    }

    web.settings.apply {
      javaScriptEnabled = true
      domStorageEnabled = true
      databaseEnabled = true
      mediaPlaybackRequiresUserGesture = false   // web <video> plays without taps
      setNeedInitialFocus(false)
      loadWithOverviewMode = true
      useWideViewPort = true
      textZoom = 100
      setSupportZoom(false)
      builtInZoomControls = false
      displayZoomControls = false
      mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
      cacheMode = WebSettings.LOAD_DEFAULT
      // Appends an app marker to the stock user agent, plus a TV marker on TVs, so the site can
      // tell these clients from a plain browser.
      userAgentString = "$userAgentString CineVaultApp/${BuildConfig.VERSION_NAME}" + if (isTv) " CineVaultTV" else ""
    }
    CookieManager.getInstance().apply {
      setAcceptCookie(true)
      // Third-party cookies are enabled per WebView, so this call needs the instance created
      // above.
      setAcceptThirdPartyCookies(web, true)
    }

    // JS ↔ native bridge (the site detects window.CineVaultNative).
    web.addJavascriptInterface(NativeBridge(), "CineVaultNative")

    web.webViewClient = SiteClient()
    web.webChromeClient = ChromeClient()

    // After recreation the saved history is restored instead of reloading the home page.
    if (savedInstanceState != null) web.restoreState(savedInstanceState)
    else web.loadUrl(homeUrl)

    // Gives the page initial focus so D-pad keys reach it on TV.
    web.requestFocus()
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    web.saveState(outState)
  }

  override fun onResume() {
    super.onResume()
    web.onResume()
    if (isTv) hideSystemBars()
    nativePlayer.resumeFromBackground()
  }

  override fun onPause() {
    // Pause native playback while in the background.
    nativePlayer.pauseForBackground()
    // The player is paused before the WebView, and cookies are flushed so sessions persist if the
    // process is killed in the background.
    web.onPause()
    CookieManager.getInstance().flush()
    super.onPause()
  }

  override fun onDestroy() {
    // The player is released before the WebView it overlays is destroyed.
    nativePlayer.release()
    web.destroy()
    super.onDestroy()
  }

  @Deprecated("Back is routed to the site first")
  @Suppress("DEPRECATION")
  override fun onBackPressed() {
    // Native player takes the back button first.
    if (nativePlayer.isVisible) {
      nativePlayer.back()
      return
    }
    // Then fullscreen video.
    if (fullscreenView != null) {
      // Asks the page to leave fullscreen and also removes the custom view directly; if
      // onHideCustomView later fires, hideFullscreen returns early because fullscreenView is
      // already null.
      web.evaluateJavascript("document.exitFullscreen && document.exitFullscreen()", null)
      hideFullscreen()
      return
    }
    // Error screen → exit confirmation.
    if (showingError) {
      exitWithConfirm()
      return
    }
    // Ask the site to go back one of its internal views.
    web.evaluateJavascript("(window.cvTvBack && window.cvTvBack()) ? 'handled' : 'exit'") { result ->
      if (result == null || !result.contains("handled")) exitWithConfirm()
    }
  }

  /**
   * Also reached when the site's back hook returns anything but "handled"; the script result
   * arrives JSON-quoted, which is why that check uses contains. Presses at 10000 ms and 11500 ms
   * exit; a second press at 12500 ms shows the toast again and restarts the window.
   */
  private fun exitWithConfirm() {
    val now = SystemClock.elapsedRealtime()
    if (now - lastBackAt < 2000) finish()
    else {
      lastBackAt = now
      Toast.makeText(this, R.string.press_again_to_exit, Toast.LENGTH_SHORT).show()
    }
  }

  /** Remote/keyboard: while the native player is visible it gets the keys first. */
  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    // The player consumes a key only while visible and only if handleKey returns true; otherwise
    // the key falls through.
    if (nativePlayer.isVisible && nativePlayer.handleKey(event)) return true
    // Gamepad B and Escape act as back; both down and up events are consumed, but back runs only
    // on up, so one press triggers it once.
    if (event.keyCode == KeyEvent.KEYCODE_BUTTON_B ||
      event.keyCode == KeyEvent.KEYCODE_ESCAPE) {
      if (event.action == KeyEvent.ACTION_UP) onBackPressed()
      return true
    }
    return super.dispatchKeyEvent(event)
  }

  /** Send a playback event to the hosted site's JS API. */
  private fun sendToSite(type: String, payload: JSONObject) {
      // The player callback may arrive off the main thread, so WebView access is posted to the UI
      // thread.
      runOnUiThread {
          // After the player closes or fails, focus returns to the page so the remote keeps
          // navigating it.
          if (type == "closed" || type == "error") {
              if (!isTv) {
                  // Restore the status bar on phones only; TV keeps full immersion.
                  @Suppress("DEPRECATION")
                  window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
              }
              web.requestFocus()
          }
      // The type is quoted with JSONObject.quote and the payload's toString is a JSON literal,
      // e.g. window.cvNativeEvent("closed", {...}); the existence guard avoids a script error
      // before the page defines the hook.
      web.evaluateJavascript(
        "window.cvNativeEvent && window.cvNativeEvent(${JSONObject.quote(type)}, $payload)",
        null,
      )
    }
  }

  @Suppress("DEPRECATION")
  private fun hideSystemBars() {
    // Sticky immersive mode lets a swipe reveal the bars briefly, after which they hide again on
    // their own.
    window.decorView.systemUiVisibility = (
      View.SYSTEM_UI_FLAG_FULLSCREEN or
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
      )
  }

  private fun hideFullscreen() {
    // A no-op when no custom view is shown, which makes repeated calls harmless.
    val view = fullscreenView ?: return
    root.removeView(view)
    fullscreenView = null
    // The WebView is told its custom view is gone only after the view has been removed from the
    // layout.
    fullscreenCallback?.onCustomViewHidden()
    fullscreenCallback = null
    web.visibility = View.VISIBLE
    web.requestFocus()
    if (!isTv) {
      // Restore the status bar on phones only; TV keeps full immersion.
      @Suppress("DEPRECATION")
      window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    }
  }

  private fun showOfflinePage() {
    showingError = true
    // The retry button navigates back to the home URL; autofocus plus the explicit focus call lets
    // a remote press it at once.
    val html = """
            <html dir="rtl"><head><meta name="viewport" content="width=device-width,initial-scale=1">
            <style>
              body{margin:0;height:100vh;display:flex;flex-direction:column;align-items:center;justify-content:center;
                   background:#060d18;color:#fff;font-family:sans-serif;gap:24px}
              h1{font-size:28px;margin:0}
              button{font-size:22px;padding:14px 40px;border-radius:14px;border:0;background:#00befa;color:#03141d;font-weight:bold}
              button:focus{outline:4px solid #fff;outline-offset:4px}
            </style></head>
            <body><h1>${getString(R.string.offline_title)}</h1>
            <button id="r" autofocus onclick="location.href='$homeUrl'">${getString(R.string.offline_retry)}</button>
            <script>document.getElementById('r').focus()</script></body></html>
        """.trimIndent()
    web.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
  }

  private fun isSiteUrl(uri: Uri): Boolean {
    val home = Uri.parse(homeUrl)
    // Only the host is compared, case-insensitively and exactly; scheme and port are ignored, and
    // a subdomain counts as a different host.
    return uri.host.equals(home.host, ignoreCase = true)
  }

  private inner class SiteClient : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
      val url = request.url
      // Returning false keeps same-host http(s) navigation inside the WebView; everything else is
      // handed to ACTION_VIEW, a missing handler is ignored, and true stops the WebView loading
      // it.
      if (url.scheme == "http" || url.scheme == "https") {
        if (isSiteUrl(url)) return false
      }
      // Other schemes and hosts → external app/browser.
      try { startActivity(Intent(Intent.ACTION_VIEW, url)) } catch (_: Exception) {}
      return true
    }

    override fun onPageFinished(view: WebView, url: String) {
      if (url.startsWith("http")) showingError = false
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
      // Only main-frame failures replace the page; failed subresources leave it as is.
      if (request.isForMainFrame) showOfflinePage()
    }
  }

  /** JS-side entry points. The site probes `window.CineVaultNative`. */
  private inner class NativeBridge {
    /**
     * Bridge methods run on a WebView background thread, so each UI change is posted with
     * runOnUiThread.
     */
    @JavascriptInterface fun isTv(): Boolean = this@MainActivity.isTv
    @JavascriptInterface fun appVersion(): String = BuildConfig.VERSION_NAME
    @JavascriptInterface fun keepScreenOn(on: Boolean) {
      runOnUiThread {
        if (on) window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      }
    }

    /** Site asks to start playback natively. */
    @JavascriptInterface fun playNative(json: String) {
      // JSON is parsed on the calling thread first; malformed input throws there and nothing is
      // posted.
      val spec = JSONObject(json)
      runOnUiThread {
        // Bars are hidden on both phones and TVs before playback; sendToSite restores them on
        // phones when the player closes or errors.
        hideSystemBars()
        nativePlayer.play(spec)
      }
    }

    /** Load another channel in the native player. */
    @JavascriptInterface fun loadChannel(json: String) {
      val spec = JSONObject(json)
      runOnUiThread { nativePlayer.loadChannel(spec) }
    }

    /** Update the native info panel provided by the site. */
    @JavascriptInterface fun setInfo(json: String) {
      val spec = JSONObject(json)
      runOnUiThread { nativePlayer.setInfo(spec) }
    }

    /** Show the next-episode card. */
    @JavascriptInterface fun showNext(json: String) {
      val spec = JSONObject(json)
      runOnUiThread { nativePlayer.showNext(spec) }
    }

    /** Close the native player. */
    @JavascriptInterface fun closePlayer() {
      runOnUiThread { nativePlayer.close() }
    }
  }

  private inner class ChromeClient : WebChromeClient() {
    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
      // A second fullscreen request while one is showing is dismissed immediately, keeping a
      // single custom view.
      if (fullscreenView != null) { callback.onCustomViewHidden(); return }
      fullscreenView = view
      fullscreenCallback = callback
      root.addView(view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
      // The WebView is hidden while the custom view covers it; hideFullscreen makes it visible
      // again.
      web.visibility = View.GONE
      hideSystemBars()
      view.requestFocus()
    }

    override fun onHideCustomView() { hideFullscreen() }
  }
}
