package ir.lansavan.app

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ir.lansavan.stubs.ApiStandIn
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (mvn test -Dtest=LaunchExample): the host's part only. Starts the API
 * stand-in, points the app at it through SessionStore's setting, launches MainActivity from the
 * manifest, then writes the screen's semantics tree (target/launch.txt) and a PNG (target/launch.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchExample {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun launch() {
        val standIn = ApiStandIn()
        ApplicationProvider.getApplicationContext<LansavanApplication>().container.session.setApiBase(standIn.baseUrl)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            Thread.sleep(1_000)
            compose.waitForIdle()
            File("target/launch.txt").writeText(compose.onRoot().printToString(maxDepth = Int.MAX_VALUE))
            scenario.onActivity { a ->
                File("target/launch.png").outputStream().use { a.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
        standIn.stop()
    }
}
