/*
 * Starts MainActivity under Robolectric and checks that the React host is wired to it. The root
 * view carries the "main" tag, the host's current activity is this one, and every listed native
 * module, Expo module and view manager resolves by name.
 */
package ai.lanvera.mobile

import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun startShowsMainSurfaceWithEveryModuleAndBackMovesTaskBack() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val host = (activity.application as MainApplication).reactHost

    assertEquals("main", activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).tag)
    assertSame(activity, host.reactContext.currentActivity)
    for (name in listOf("ClipboardImagePaste", "StudioWebViewCapture", "RnnoiseProbe", "HeifRn", "RnUniffi")) {
      assertEquals(name, host.getNativeModule(name)!!.getName())
    }
    for (name in listOf("AudioRoute", "Oaid", "OngoingCall")) assertEquals(name, host.getExpoModule(name)!!.moduleName)
    for (name in listOf("EnrichedMarkdownText", "EnrichedMarkdown")) assertNotNull(host.getViewManager(name))

    // Back must leave the activity unfinished.
    activity.onBackPressed()
    assertFalse(activity.isFinishing)
  }
}
