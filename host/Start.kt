// The host's part of the start command: Robolectric stands in for Android. It starts the API stand-in,
// points the app's server setting at it, launches MainActivity and prints the texts of the first screen
// (and saves target/start.png). Run by README's start command; not a test.
package online.selvira.host

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import online.selvira.app.MainActivity
import online.selvira.stub.StubServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    /**
     * This rule launches no activity itself; it finds the Compose content of the activity that
     * ActivityScenario launches below.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val stub = StubServer().start()
        // commit() writes before launch, so MainActivity.onCreate already reads the stub's
        // address. The API and LocationIQ calls both go to the one stub.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences(MainActivity.SETTINGS, Context.MODE_PRIVATE).edit()
            .putString(MainActivity.API_BASE_URL, stub.baseUrl).putString(MainActivity.LOCATIONIQ_BASE_URL, stub.baseUrl).commit()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForIdle()
            // Prints every text in the semantics tree depth first, parents before their children.
            compose.onNode(isRoot()).fetchSemanticsNode().let { root ->
                fun walk(n: androidx.compose.ui.semantics.SemanticsNode) {
                    n.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
                    n.children.forEach(::walk)
                }
                walk(root)
            }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // createBitmap refuses a zero width or height, so a view not yet laid out still
                // gives a 1×1 image.
                val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // The target directory is resolved against the working directory and must exist.
                File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screenshot: target/start.png")
            }
        }
        stub.stop()
    }
}
