package com.norvira.printserverlite

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import java.io.File

/**
 * The start, not a test: launches the manifest's launcher activity with the stand-ins up, as
 * Android would, prints what the screen shows and saves it as target/start-<Activity>.png.
 * `-Dstart.outlet=S001` saves an outlet first, as a past login would have. The screen is
 * tablet-sized, as the shop's tablet is.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1280dp")
class StartApp : AppTestBase() {
    private val APP_TAGS = setOf("App", "MainActivity", "PrintQueueManager", "LoginMethodActivity")

    @Test
    fun start() {
        System.getProperty("start.outlet")?.takeIf { it.isNotBlank() }?.let { AppPrefs.saveOutlet(app, it) }
        val activity = followForwards(launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!))
        settle(2000)
        val decor = activity.window.decorView
        val name = activity.javaClass.simpleName
        println("== $name ==")
        screenTexts(decor).forEach { println(it) }
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val file = File("target/start-$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen saved: ${file.path}")
        println("== log ==")
        ShadowLog.getLogs().filter { it.tag in APP_TAGS }.forEach { println("${it.tag}: ${it.msg}") }
    }
}
