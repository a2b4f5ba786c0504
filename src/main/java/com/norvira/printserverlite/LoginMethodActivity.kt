/*
 * Entry screen offering three login routes: camera QR scan, external scanner QR scan and password
 * login, each in its own activity. A stored outlet from AppPrefs counts as being logged in. It is
 * checked on create and on every resume, and when one is present the user is sent to MainActivity
 * on a fresh task.
 */
package com.norvira.printserverlite

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

class LoginMethodActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Hide the action bar
        supportActionBar?.hide()

        // Check if user is already logged in
        val outlet = AppPrefs.getOutlet(this)
        // Returning before setContentView skips inflating the chooser when a session already
        // exists.
        if (outlet != null) {
            navigateToMain()
            return
        }

        setContentView(R.layout.activity_login_method)
        setupButtons()
    }

    private fun setupButtons() {
        findViewById<CardView>(R.id.cardCameraQrScan).setOnClickListener {
            startActivity(Intent(this, CameraQrScanActivity::class.java))
        }

        findViewById<CardView>(R.id.cardExternalQrScan).setOnClickListener {
            startActivity(Intent(this, ExternalQrScanActivity::class.java))
        }

        findViewById<CardView>(R.id.cardPhonePasswordLogin).setOnClickListener {
            startActivity(Intent(this, PasswordLoginActivity::class.java))
        }

        // Show return button only if user is already logged in
        val outlet = AppPrefs.getOutlet(this)
        val returnButton = findViewById<Button>(R.id.buttonReturnToMain)
        // Visibility follows the stored outlet as read when the buttons are set up.
        if (outlet != null) {
            returnButton.visibility = View.VISIBLE
            returnButton.setOnClickListener {
                navigateToMain()
            }
        } else {
            returnButton.visibility = View.GONE
        }
    }

    private fun navigateToMain() {
        val intent = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TASK together with NEW_TASK empties the back stack, so Back in MainActivity
            // cannot return to the login screens. finish() also ends this activity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(intent)
        finish()
    }

    override fun onResume() {
        super.onResume()
        // Check if user has logged in successfully while this activity was in background
        val outlet = AppPrefs.getOutlet(this)
        // A child login screen that saved an outlet and then closed lands the user back here. This
        // check forwards them to the main screen without a tap.
        if (outlet != null) {
            navigateToMain()
        }
    }

    companion object {
        private const val TAG = "LoginMethodActivity"
    }
}
