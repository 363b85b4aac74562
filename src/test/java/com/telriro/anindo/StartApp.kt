/*
 * Launches the app against StandInServer and saves one PNG of the home screen. It swaps in an
 * image loader without hardware bitmaps or crossfade, then waits for a known title. It gives the
 * posters about two seconds to load, then draws the decor view into a software bitmap and writes
 * the file.
 */
package com.telriro.anindo

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import coil.Coil
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start command (README: `mvn -B -q test -Dtest=StartApp`): starts the stand-in server from stubs/,
 * points the app at it, launches MainActivity under Robolectric with native graphics and saves what shows, once
 * the home feed has loaded, to target/screens/home.png. Not one of the tests (its name is outside surefire's).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        println("Stand-in server at ${startStandIn()}")
        // The screenshot is drawn on a software canvas, which cannot draw hardware bitmaps, and at once: no crossfade.
        Coil.setImageLoader(AnindoApp.getInstance().newImageLoader().newBuilder().allowHardware(false).crossfade(false).build())
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("Hoshizora no Kishi")
        // Give the posters a moment to arrive.
        repeat(10) {
            Thread.sleep(200)
            compose.waitForIdle()
        }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // The bitmap takes the decor view's own size, so the image matches the configured
            // screen. For example, 411 by 891 dp at xhdpi gives 822 by 1782 pixels.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File("target/screens/home.png").apply { parentFile?.mkdirs() }
            // The quality value 100 has no effect for PNG, which is lossless.
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Saved ${file.absolutePath}")
        }
    }
}
