package co.zendenex.cinevault

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

const val HOME = "https://app.streaming.example/"

/** Starts MainActivity as the phone or TV launcher does, from the manifest's launcher intent. */
fun launch(tv: Boolean = false): ActivityController<MainActivity> {
  val pm = RuntimeEnvironment.getApplication().packageManager
  shadowOf(pm).setSystemFeature(PackageManager.FEATURE_LEANBACK, tv)
  val pkg = "co.zendenex.cinevault"
  val intent = if (tv) pm.getLeanbackLaunchIntentForPackage(pkg) else pm.getLaunchIntentForPackage(pkg)
  assertEquals(MainActivity::class.java.name, intent!!.component!!.className)
  return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

val Activity.root get() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as FrameLayout
val Activity.web get() = root.getChildAt(0) as WebView
val Activity.bars get() = window.decorView.systemUiVisibility
/** The last script the activity evaluated in the page. */
val Activity.js: String? get() = shadowOf(web).lastEvaluatedJavascript

/** Calls the bridge object that the page sees as window.CineVaultNative. */
fun Activity.bridge(name: String, vararg args: Any): Any? {
  val bridge = shadowOf(web).getJavascriptInterface("CineVaultNative")
  return bridge.javaClass.methods.first { it.name == name }.invoke(bridge, *args)
}

/** The texts of the text views that are on screen under v. */
fun shown(v: View): List<String> = when {
  !v.isShown -> emptyList()
  v is TextView -> listOf(v.text.toString())
  v is ViewGroup -> (0 until v.childCount).flatMap { shown(v.getChildAt(it)) }
  else -> emptyList()
}

fun Activity.press(code: Int) = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)
  .map { dispatchKeyEvent(KeyEvent(it, code)) }

class Req(private val url: String, private val main: Boolean = true) : WebResourceRequest {
  override fun getUrl() = Uri.parse(url)
  override fun isForMainFrame() = main
  override fun isRedirect() = false
  override fun hasGesture() = false
  override fun getMethod() = "GET"
  override fun getRequestHeaders() = emptyMap<String, String>()
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private val app = RuntimeEnvironment.getApplication()

  @Test fun phoneLaunchLoadsHomeWithAppMarkerAndRestoresHistory() {
    val controller = launch()
    val a = controller.get()
    assertEquals(HOME, shadowOf(a.web).lastLoadedUrl)
    assertTrue(a.web.settings.userAgentString.endsWith(" CineVaultApp/1.3"))
    assertEquals(-1, a.web.layoutParams.width)
    assertEquals(0, a.bars)
    shadowOf(a.web).pushEntryToHistory(HOME + "show/7")
    val again = controller.recreate().get()
    assertEquals(HOME + "show/7", shadowOf(again.web).lastLoadedUrl)
  }

  @Test fun tvLaunchAddsTvMarkerAndHidesBars() {
    val a = launch(tv = true).get()
    assertTrue(a.web.settings.userAgentString.endsWith(" CineVaultApp/1.3 CineVaultTV"))
    assertTrue(a.bars and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION != 0)
    assertEquals(true, a.bridge("isTv"))
  }

  @Test fun linksStayOnSiteHostAndOthersGoToActionView() {
    val a = launch().get()
    val client = shadowOf(a.web).webViewClient
    assertFalse(client.shouldOverrideUrlLoading(a.web, Req("http://APP.streaming.example/show/1")))
    assertNull(shadowOf(app).nextStartedActivity)
    for (url in listOf("https://other.example/x", "mailto:a@b.example")) {
      assertTrue(client.shouldOverrideUrlLoading(a.web, Req(url)))
      val started = shadowOf(app).nextStartedActivity
      assertEquals(Intent.ACTION_VIEW, started.action)
      assertEquals(url, started.dataString)
    }
    // No app handles it: ignored rather than crashing.
    shadowOf(app).checkActivities(true)
    assertTrue(client.shouldOverrideUrlLoading(a.web, Req("market://details?id=x")))
  }

  @Test fun mainFrameErrorShowsOfflinePageUntilAnHttpPageFinishes() {
    val a = launch().get()
    val client = shadowOf(a.web).webViewClient
    val error = object : WebResourceError() {
      override fun getErrorCode() = -2
      override fun getDescription() = "offline"
    }
    client.onReceivedError(a.web, Req(HOME + "logo.png", main = false), error)
    assertNull(shadowOf(a.web).lastLoadDataWithBaseURL)
    client.onReceivedError(a.web, Req(HOME), error)
    val page = shadowOf(a.web).lastLoadDataWithBaseURL.data
    assertTrue(page.contains(a.getString(R.string.offline_title)))
    assertTrue(page.contains(a.getString(R.string.offline_retry)))
    assertTrue(page.contains("location.href='$HOME'"))
    // The offline page finishing keeps the error state: back goes straight to the exit prompt.
    client.onPageFinished(a.web, "about:blank")
    ShadowSystemClock.advanceBy(Duration.ofSeconds(10))
    a.onBackPressed()
    assertNull(a.js)
    assertEquals(a.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast())
    client.onPageFinished(a.web, HOME)
    a.onBackPressed()
    assertTrue(a.js!!.contains("window.cvTvBack"))
  }

  @Test fun backAsksSiteThenExitsOnSecondPressWithinTwoSeconds() {
    val a = launch().get()
    ShadowSystemClock.advanceBy(Duration.ofSeconds(10))
    a.onBackPressed()
    shadowOf(a.web).lastEvaluatedJavascriptCallback.onReceiveValue("\"handled\"")
    assertNull(ShadowToast.getTextOfLatestToast())
    a.onBackPressed()
    shadowOf(a.web).lastEvaluatedJavascriptCallback.onReceiveValue("\"exit\"")
    assertEquals(a.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast())
    ShadowSystemClock.advanceBy(Duration.ofMillis(2500))
    a.onBackPressed()
    shadowOf(a.web).lastEvaluatedJavascriptCallback.onReceiveValue(null)
    assertFalse(a.isFinishing)
    ShadowSystemClock.advanceBy(Duration.ofMillis(1500))
    a.onBackPressed()
    shadowOf(a.web).lastEvaluatedJavascriptCallback.onReceiveValue("\"exit\"")
    assertTrue(a.isFinishing)
  }

  @Test fun gamepadBActsAsBackOncePerPress() {
    val a = launch().get()
    assertEquals(true, a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B)))
    assertNull(a.js)
    assertEquals(true, a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_B)))
    assertTrue(a.js!!.contains("window.cvTvBack"))
  }

  @Test fun webFullscreenCoversPageUntilBackOrPageLeaves() {
    val a = launch().get()
    val chrome = shadowOf(a.web).webChromeClient
    var hidden = 0
    val callback = WebChromeClient.CustomViewCallback { hidden++ }
    val video = View(a)
    chrome.onShowCustomView(video, callback)
    assertEquals(video, a.root.getChildAt(a.root.childCount - 1))
    assertEquals(View.GONE, a.web.visibility)
    assertTrue(a.bars and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)
    chrome.onShowCustomView(View(a), callback)
    assertEquals(1, hidden)
    a.onBackPressed()
    assertEquals("document.exitFullscreen && document.exitFullscreen()", a.js)
    assertNull(video.parent)
    assertEquals(View.VISIBLE, a.web.visibility)
    assertEquals(2, hidden)
    assertEquals(0, a.bars)
    chrome.onShowCustomView(video, callback)
    chrome.onHideCustomView()
    assertNull(video.parent)
    assertEquals(3, hidden)
  }

  @Test fun bridgeAnswersQueriesAndKeepsScreenOn() {
    val a = launch().get()
    assertEquals(false, a.bridge("isTv"))
    assertEquals("1.3", a.bridge("appVersion"))
    val keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
    a.bridge("keepScreenOn", true)
    assertTrue(a.window.attributes.flags and keepOn != 0)
    a.bridge("keepScreenOn", false)
    assertEquals(0, a.window.attributes.flags and keepOn)
  }
}
