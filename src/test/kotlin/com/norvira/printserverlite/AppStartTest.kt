/*
 * Checks app start from the launcher intent: with no saved outlet it opens LoginMethodActivity
 * showing three CardView login options with the return-to-main button hidden, and both
 * RemoteLoggingTree and LogBridge are planted in Timber. Once an outlet is saved, launching again
 * ends in MainActivity with Config.currentOutlet set to it.
 */
package com.norvira.printserverlite

import android.view.View
import androidx.cardview.widget.CardView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class AppStartTest : AppTestBase() {

    @Test
    fun launcherShowsThreeLoginCardsThenForwardsToMainOnceAnOutletIsSaved() {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val login = launch(launcher)
        assertEquals(LoginMethodActivity::class.java, login.javaClass)
        for (card in listOf(R.id.cardCameraQrScan, R.id.cardExternalQrScan, R.id.cardPhonePasswordLogin)) {
            assertTrue(login.findViewById<View>(card) is CardView)
        }
        assertEquals(View.GONE, login.findViewById<View>(R.id.buttonReturnToMain).visibility)
        assertTrue(Timber.forest().any { it is RemoteLoggingTree } && LogBridge in Timber.forest())

        AppPrefs.saveOutlet(app, "S001")
        val main = followForwards(launch(launcher))
        assertEquals(MainActivity::class.java, main.javaClass)
        assertEquals("S001", Config.currentOutlet)
    }
}
