package co.zendenex.cinevault

import android.app.Activity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVideoView

@RunWith(RobolectricTestRunner::class)
class NativePlayerTest {
  private val Activity.player get() = root.getChildAt(1) as ViewGroup
  private val Activity.video get() = player.getChildAt(0) as VideoView
  private val Activity.state get() = shadowOf(video).currentVideoState

  private fun playing(tv: Boolean = false) = launch(tv).get().apply {
    bridge("playNative", """{"url":"https://media.example/a.m3u8","title":"A","position":5000}""")
  }

  @Test fun playNativeShowsPlayerAboveThePage() {
    val a = playing()
    assertTrue(a.player.isShown)
    assertTrue(a.player.hasFocus())
    assertEquals("https://media.example/a.m3u8", shadowOf(a.video).videoPath)
    assertEquals(ShadowVideoView.START, a.state)
    assertEquals(5000, a.video.currentPosition)
    assertTrue("A" in shown(a.player))
    assertTrue(a.bars and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)
  }

  @Test fun malformedJsonThrowsOnCallerAndPostsNothing() {
    val a = launch().get()
    for (call in listOf("playNative", "loadChannel", "setInfo", "showNext")) {
      val e = assertThrows(InvocationTargetException::class.java) { a.bridge(call, "{url:") }
      assertTrue(e.cause is JSONException)
    }
    assertFalse(a.player.isShown)
    assertEquals(0, a.bars)
  }

  @Test fun loadChannelShowsNoticeUntilPrepared() {
    val a = playing()
    a.bridge("loadChannel", """{"url":"https://media.example/b.m3u8"}""")
    assertEquals("https://media.example/b.m3u8", shadowOf(a.video).videoPath)
    val notice = a.getString(R.string.player_switching_channel)
    assertTrue(notice in shown(a.player))
    shadowOf(a.video).onPreparedListener.onPrepared(null)
    assertFalse(notice in shown(a.player))
  }

  @Test fun infoPanelHidesWhilePlayingAndStaysWhilePaused() {
    val a = playing()
    a.bridge("setInfo", """{"title":"Show","subtitle":"S1 E2"}""")
    assertTrue(shown(a.player).containsAll(listOf("Show", "S1 E2")))
    ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
    assertFalse("Show" in shown(a.player))
    a.press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
    ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
    assertTrue("Show" in shown(a.player))
  }

  @Test fun nextCardOnPhoneIsAcceptedByTap() {
    val a = playing()
    a.bridge("showNext", """{"title":"E3","id":3}""")
    val texts = shown(a.player)
    assertTrue(texts.containsAll(listOf(a.getString(R.string.player_next_episode), "E3",
      a.getString(R.string.player_next_hint_touch))))
    assertFalse(a.getString(R.string.player_next_hint_tv) in texts)
    val card = a.player.getChildAt(3)
    assertTrue(card.performClick())
    assertFalse(card.isShown)
    assertEquals("""window.cvNativeEvent && window.cvNativeEvent("next", {"title":"E3","id":3})""", a.js)
  }

  @Test fun nextCardOnTvTakesOkOnlyWhileShown() {
    val a = playing(tv = true)
    a.bridge("showNext", """{"title":"E3"}""")
    assertTrue(a.getString(R.string.player_next_hint_tv) in shown(a.player))
    assertEquals(listOf(true, true), a.press(KeyEvent.KEYCODE_DPAD_CENTER))
    assertTrue(a.js!!.contains("\"next\""))
    assertEquals(ShadowVideoView.START, a.state)
    a.press(KeyEvent.KEYCODE_DPAD_CENTER)
    assertEquals(ShadowVideoView.PAUSE, a.state)
  }

  @Test fun errorClosesPlayerAndReturnsFocusAndBarsToThePage() {
    val a = playing()
    shadowOf(a.video).onCompletionListener.onCompletion(null)
    assertEquals("window.cvNativeEvent && window.cvNativeEvent(\"ended\", {})", a.js)
    assertTrue(shadowOf(a.video).onErrorListener.onError(null, 1, -1004))
    assertTrue(a.js!!.contains("(\"error\", {\"what\":1,\"extra\":-1004})"))
    assertFalse(a.player.isShown)
    assertEquals(ShadowVideoView.STOP, a.state)
    assertFalse(a.player.hasFocus())
    assertEquals(0, a.bars)
  }

  @Test fun closePlayerAndBackCloseWithPosition() {
    val a = playing()
    a.bridge("closePlayer")
    assertTrue(a.js!!.contains("(\"closed\", {\"position\":5000})"))
    assertFalse(a.player.isShown)
    // Closing a hidden player sends nothing.
    a.web.evaluateJavascript("mark", null)
    a.bridge("closePlayer")
    assertEquals("mark", a.js)
    a.bridge("playNative", """{"url":"https://media.example/a.m3u8"}""")
    a.onBackPressed()
    assertTrue(a.js!!.contains("\"closed\""))
    assertFalse(a.player.isShown)
  }

  @Test fun playerTakesPlaybackKeysAndLetsOthersThrough() {
    val a = playing(tv = true)
    assertEquals(listOf(true, true), a.press(KeyEvent.KEYCODE_DPAD_RIGHT))
    assertEquals(15000, a.video.currentPosition)
    a.press(KeyEvent.KEYCODE_MEDIA_REWIND)
    a.press(KeyEvent.KEYCODE_DPAD_LEFT)
    assertEquals(0, a.video.currentPosition)
    a.press(KeyEvent.KEYCODE_MEDIA_PAUSE)
    assertEquals(ShadowVideoView.PAUSE, a.state)
    a.press(KeyEvent.KEYCODE_MEDIA_PLAY)
    assertEquals(ShadowVideoView.START, a.state)
    // BACK is not the player's: the activity's back closes it.
    a.press(KeyEvent.KEYCODE_BACK)
    assertFalse(a.player.isShown)
    assertTrue(a.js!!.contains("\"closed\""))
  }

  @Test fun backgroundPausesAndResumesOnlyWhatItPaused() {
    val controller = launch()
    val a = controller.get()
    a.bridge("playNative", """{"url":"https://media.example/a.m3u8"}""")
    controller.pause()
    assertEquals(ShadowVideoView.PAUSE, a.state)
    assertTrue(shadowOf(a.web).wasOnPauseCalled())
    controller.resume()
    assertEquals(ShadowVideoView.START, a.state)
    assertTrue(shadowOf(a.web).wasOnResumeCalled())
    a.press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
    controller.pause().resume()
    assertEquals(ShadowVideoView.PAUSE, a.state)
    val (player, video) = a.player to a.video
    controller.pause().stop().destroy()
    assertNull(player.parent)
    assertEquals(ShadowVideoView.STOP, shadowOf(video).currentVideoState)
    assertTrue(shadowOf(a.web).wasDestroyCalled())
  }
}
