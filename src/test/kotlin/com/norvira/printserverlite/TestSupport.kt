package com.norvira.printserverlite

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandIns
import timber.log.Timber

/** Brings the stand-ins up before each test and clears what the app keeps between tests. */
abstract class AppTestBase {
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startStandIns() {
        StandIns.start()
        StandIns.api.failWith = null
        StandIns.printer.switchOn()
    }

    @After
    fun clearApp() {
        Timber.uprootAll()
        Config.currentOutlet = null
        AlertManager.clearAll()
        AlertManager.clearAllRetries()
    }
}

/** Runs the main looper until [condition] holds, for at most [seconds]. */
fun idleUntil(seconds: Int = 10, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        assertTrue("condition not met in ${seconds}s", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}

/** Runs the main looper for [millis] of real time, so background work can land. */
fun settle(millis: Long) {
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Launches the activity that [intent] names, as Android would. */
fun launch(intent: Intent): Activity {
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(type, intent).setup().get().also {
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Follows the activities that [activity] started, while each one finishes. */
fun followForwards(activity: Activity): Activity {
    var current = activity
    while (current.isFinishing) {
        current = launch(shadowOf(current).nextStartedActivity ?: break)
    }
    return current
}

/** The texts of the visible text views, buttons included, in layout order. */
fun screenTexts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
    view is ViewGroup -> (0 until view.childCount).flatMap { screenTexts(view.getChildAt(it)) }
    else -> emptyList()
}
