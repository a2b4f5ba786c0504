/*
 * Covers the password and external-scanner login paths, their error texts, and the cancel button.
 * The helpers open a screen from its card on the launcher's login-method screen, wait for a dialog
 * newer than a given one, and pick an outlet by label, then check the saved outlet, Config, the
 * toast and the MainActivity start. Login answers come from StandIns.api, which a test can set to
 * fail with an HTTP status.
 */
package com.norvira.printserverlite

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.StandIns

@RunWith(RobolectricTestRunner::class)
class LoginTest : AppTestBase() {

    /** Opens the login screen behind [card] of the launcher's login-method screen. */
    private fun openFromCard(card: Int): Activity {
        val methods = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        methods.findViewById<View>(card).performClick()
        return launch(shadowOf(methods).nextStartedActivity)
    }

    private fun newDialog(previous: android.app.Dialog?): AlertDialog {
        // A dialog counts only if it is not previous and is showing, since getLatestDialog can
        // still return an earlier dialog.
        idleUntil { ShadowDialog.getLatestDialog().let { it != null && it !== previous && it.isShowing } }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /** Picks [outlet] in the outlet dialog and checks that it is saved and the main screen opens. */
    private fun pickOutlet(activity: Activity, previous: android.app.Dialog?, outlet: String) {
        val dialog = newDialog(previous)
        val list = dialog.listView
        // Finds the outlet by its label, so list order does not matter; first throws if the outlet
        // is absent, failing the test.
        val index = (0 until list.adapter.count).first { list.adapter.getItem(it) == outlet }
        list.performItemClick(list.getChildAt(index), index, list.getItemIdAtPosition(index))
        // Waits for the screen to finish before checking what it saved and started.
        idleUntil { activity.isFinishing }
        assertEquals(outlet, AppPrefs.getOutlet(app))
        assertEquals(outlet, Config.currentOutlet)
        assertEquals("Outlet selected: $outlet", ShadowToast.getTextOfLatestToast())
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    private fun passwordLogin(id: String, password: String): Activity {
        // Each call launches a fresh screen and returns at once; errorShown does the waiting.
        val screen = launch(Intent(app, PasswordLoginActivity::class.java))
        screen.findViewById<EditText>(R.id.editTextLoginId).setText(id)
        screen.findViewById<EditText>(R.id.editTextPassword).setText(password)
        screen.findViewById<Button>(R.id.buttonLogin).performClick()
        return screen
    }

    private fun errorShown(screen: Activity, text: String) {
        val error = screen.findViewById<TextView>(R.id.textError)
        // Polls until the error view is visible and shows exactly text.
        idleUntil { error.visibility == View.VISIBLE && error.text.toString() == text }
    }

    @Test
    fun passwordLoginPicksAnOutletAndOpensMain() {
        val screen = openFromCard(R.id.cardPhonePasswordLogin)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.buttonCancel).visibility)
        // Spaces around the ID must not prevent the login.
        screen.findViewById<EditText>(R.id.editTextLoginId).setText(" manager ")
        screen.findViewById<EditText>(R.id.editTextPassword).setText("secret123")
        screen.findViewById<Button>(R.id.buttonLogin).performClick()
        pickOutlet(screen, null, "S002")
    }

    @Test
    fun passwordLoginShowsEachError() {
        // One check per rule: empty ID, blank password (a single space counts as blank), a wrong
        // password, and an account with no outlets.
        errorShown(passwordLogin("", "x"), "Please enter your login ID")
        errorShown(passwordLogin("manager", " "), "Please enter your password")
        errorShown(passwordLogin("manager", "wrong"), "Invalid login ID or password")
        errorShown(passwordLogin("newstaff", "welcome1"), "No outlets available for this account")
        // From here StandIns.api answers 500; the screen's prefix wraps an error message that
        // already begins with "Login failed", which gives the doubled text.
        StandIns.api.failWith = 500
        errorShown(passwordLogin("manager", "secret123"), "Login failed: Login failed: HTTP 500")
    }

    @Test
    fun passwordScreenOffersCancelOnlyWithASavedOutlet() {
        // With an outlet saved, cancel is visible and goes back to MainActivity; opened from the
        // card with none saved, it is GONE.
        AppPrefs.saveOutlet(app, "S001")
        val screen = launch(Intent(app, PasswordLoginActivity::class.java))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.buttonCancel).visibility)
        screen.findViewById<Button>(R.id.buttonCancel).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun externalScannerCodeWithEnterLogsIn() {
        val screen = openFromCard(R.id.cardExternalQrScan)
        val field = screen.findViewById<EditText>(R.id.editTextQrCode)
        field.setText("STAFF-QR-0002")
        // Submits through the editor action rather than the button.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        pickOutlet(screen, null, "S003")
    }

    @Test
    fun externalScannerEmptySubmitAndUnknownCode() {
        val screen = launch(Intent(app, ExternalQrScanActivity::class.java))
        val field = screen.findViewById<EditText>(R.id.editTextQrCode)
        // An empty field only raises a toast and opens no dialog.
        screen.findViewById<Button>(R.id.buttonSubmit).performClick()
        assertEquals("Please scan or enter a QR code", ShadowToast.getTextOfLatestToast())

        field.setText("NOT-A-STAFF")
        screen.findViewById<Button>(R.id.buttonSubmit).performClick()
        // An unknown code opens an error dialog and disables the field; OK clears the field and
        // enables it again.
        val error = newDialog(null)
        assertEquals("Invalid staff QR code", error.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertTrue(!field.isEnabled)
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { field.text.isEmpty() }
        assertTrue(field.isEnabled)

        field.setText("STAFF-QR-0001")
        screen.findViewById<Button>(R.id.buttonSubmit).performClick()
        // error is passed as previous, so the outlet dialog is not mistaken for the dismissed
        // error dialog.
        pickOutlet(screen, error, "S001")
    }
}
