package it.quanolio.emplateshop

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import kotlin.system.exitProcess

/**
 * Starts the app with Robolectric as its host: boots the manifest's Application, starts the launcher activity,
 * follows the activities it starts (MainActivity routes to the first screen), prints the view tree of the screen
 * that shows and (with -Dscreenshot=FILE) writes a PNG of it. Not a *Test class, so surefire skips it; [RunApp] runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class AppLauncher {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        println("Application: ${app.javaClass.name} (package ${app.packageName})")
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("no MAIN/LAUNCHER activity in the manifest")
        var activity: Activity = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
            .setup().visible().get()
        println("Launcher activity: ${activity.javaClass.name}")
        // the launcher routes on: start what it started, until a screen stays
        repeat(5) {
            ShadowLooper.idleMainLooper()
            val next = shadowOf(activity).nextStartedActivity ?: return@repeat
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next)
                .setup().visible().get()
            println("Started: ${activity.javaClass.name}")
        }
        ShadowLooper.idleMainLooper()
        println("Showing: ${activity.javaClass.name} - \"${activity.title}\"")
        dump(activity.window.decorView, 1)
        System.getProperty("screenshot")?.takeIf { it.isNotEmpty() }?.let { path ->
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File(path).apply { parentFile?.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: $path (${root.width}x${root.height})")
        }
    }

    private fun dump(v: View, depth: Int) {
        if (v.visibility != View.VISIBLE) return
        val id = if (v.id != View.NO_ID) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null
        val text = (v as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        println("  ".repeat(depth) + v.javaClass.simpleName + (id?.let { " #$it" } ?: "") + text)
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1)
    }
}

/** The start command: the server stand-in on the port the app's settings name (8077), then the app. */
object RunApp {
    @JvmStatic
    fun main(args: Array<String>) {
        val server = server.StubServer.start(8077)
        println("Server stand-in on http://localhost:${server.port()}")
        val result = JUnitCore.runClasses(AppLauncher::class.java)
        result.failures.forEach { println(it.trace) }
        server.stop()
        println(if (result.wasSuccessful()) "App ran OK" else "App FAILED")
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
