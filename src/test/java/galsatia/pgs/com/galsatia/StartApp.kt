/*
 * Launches the app once, with the deep link from the app.deeplink property if one is given, then
 * prints the screen in front and its texts and saves a screenshot; it runs under the test runner
 * but asserts nothing.
 */
package galsatia.pgs.com.galsatia

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command (not one of the tests): starts the app with the stand-in server and its sample data,
 * prints the screen in front and its texts, and writes target/screen.png. -Dapp.deeplink=URL passes a deep link.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        // An empty property counts as no deep link, so launch receives null.
        val screen = AppHost.launch(System.getProperty("app.deeplink")?.takeIf { it.isNotEmpty() })
        println("Screen in front: " + screen.javaClass.simpleName)
        AppHost.texts(screen).forEach { println("  " + it) }
        val png = File("target/screen.png")
        AppHost.screenshot(screen, png)
        println("Screenshot: " + png.absolutePath)
    }
}
