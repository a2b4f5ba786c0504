package com.norvira.printserverlite

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ComponentController
import standin.StandIns
import timber.log.Timber
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Brings the stand-ins up before each test and clears what the app keeps between tests. */
abstract class AppTestBase {
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startStandIns() {
        StandIns.start()
        StandIns.api.failWith = null
        StandIns.printer.switchOn()
        LogBridge.clearAll()
    }

    @After
    fun clearApp() {
        // Android would destroy them: their print queues and overlay collectors stop here.
        started.forEach { it.destroy() }
        started.clear()
        Timber.uprootAll()
        Config.currentOutlet = null
        AlertManager.clearAll()
        AlertManager.clearAllRetries()
    }
}

/** Print jobs as the point-of-sale side puts them into the store. */
object PointOfSale {
    val db: FirebaseFirestore get() = FirebaseFirestore.getInstance()

    fun utc(minutesAgo: Int = 0): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(Date(System.currentTimeMillis() - minutesAgo * 60_000L))

    fun putJob(id: String, outlet: String, text: String, vararg extra: Pair<String, Any?>) {
        db.collection("printq").document(id).set(mapOf(
            "outlet" to outlet, "status" to "WAIT",
            "dstprinter_ip" to "127.0.0.1:${StandIns.printer.port}", "dstprinter_desc" to "Kitchen",
            "printcontent" to Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP),
            "submit_datetime_utc" to utc(), "ref_id" to "REF-$id", "ref_description" to "Order $id"
        ) + extra)
    }

    fun doc(id: String): DocumentSnapshot = db.collection("printq").document(id).get().result

    /** True when the printer received ESC @ followed by [text]. */
    fun printed(text: String) = StandIns.printer.jobs.any { it.contentEquals(byteArrayOf(0x1B, 0x40) + text.toByteArray()) }

    val deviceId: String
        get() = Settings.Secure.getString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
}

/** Runs the main looper until [condition] holds, for at most [seconds]. */
fun idleUntil(seconds: Int = 10, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        idle()
        if (condition()) return
        assertTrue("condition not met in ${seconds}s", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}

/** Runs the main looper for [millis] of real time, so background work can land. */
fun settle(millis: Long) {
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
        idle()
        Thread.sleep(20)
    }
}

/** The activities and services a test started, destroyed after it. */
val started = mutableListOf<ComponentController<*, *>>()

/** Launches the activity that [intent] names, as Android would. */
fun launch(intent: Intent): Activity {
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<Activity>
    val controller = Robolectric.buildActivity(type, intent).setup()
    started.add(controller)
    idle()
    return controller.get()
}

/** Creates the alert overlay service, as MainActivity's start of it would. */
fun createOverlayService(): AlertOverlayService =
    Robolectric.buildService(AlertOverlayService::class.java).create().also { started.add(it) }.get()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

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
