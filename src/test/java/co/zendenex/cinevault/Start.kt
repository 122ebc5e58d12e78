package co.zendenex.cinevault

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start: launches the app as the phone launcher does and prints what it shows. */
@RunWith(RobolectricTestRunner::class)
class Start {
  @Test fun start() {
    val a = launch().get()
    println("Loaded: " + shadowOf(a.web).lastLoadedUrl)
    println("User agent: " + a.web.settings.userAgentString)
    fun print(v: View, depth: Int) {
      if (!v.isShown) return
      println("  ".repeat(depth) + v.javaClass.simpleName + ((v as? TextView)?.let { " " + it.text } ?: ""))
      if (v is ViewGroup && v !== a.web) (0 until v.childCount).forEach { print(v.getChildAt(it), depth + 1) }
    }
    print(a.root, 0)
  }
}
