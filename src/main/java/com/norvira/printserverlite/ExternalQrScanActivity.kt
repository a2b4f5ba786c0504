package com.norvira.printserverlite

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Full-screen scan mode for external barcode scanners.
 *
 * The scanner acts as keyboard input: it types the barcode text into a field and
 * sends Enter. The activity captures that input and processes the staff QR code
 * to retrieve the outlet code.
 *
 * Flow:
 * 1. Scanner types staff QR code and presses Enter
 * 2. App sends the staff QR code to the login API
 * 3. API returns outletcode (comma-separated list)
 * 4. User selects an outlet from the list
 * 5. Navigate to MainActivity
 */
class ExternalQrScanActivity : AppCompatActivity() {

    private val loginApiService = LoginApiService()

    private lateinit var qrCodeInput: EditText

    // UI elements
    private lateinit var statusText: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var cancelButton: Button
    private lateinit var submitButton: Button

    // State
    private var isProcessing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()

        setContentView(R.layout.activity_external_qr_scan)

        // Initialize views
        qrCodeInput = findViewById(R.id.editTextQrCode)
        statusText = findViewById(R.id.textStatus)
        progressBar = findViewById(R.id.progressBar)
        cancelButton = findViewById(R.id.buttonCancel)
        submitButton = findViewById(R.id.buttonSubmit)

        // Focus on the input field for scanner
        qrCodeInput.requestFocus()

        // Handle Enter key from scanner
        qrCodeInput.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)) {

                val qrCode = qrCodeInput.text.toString().trim()
                // Ignored while a request is in flight, so a second scan or a repeated Enter
                // cannot start a second login.
                if (qrCode.isNotEmpty() && !isProcessing) {
                    handleScannedCode(qrCode)
                }
                // Returning true consumes the Enter/Done, so the field keeps focus and no newline
                // is added; other keys return false and type normally.
                true
            } else {
                false
            }
        }

        // Manual submit
        submitButton.setOnClickListener {
            val code = qrCodeInput.text.toString().trim()
            if (code.isNotEmpty() && !isProcessing) {
                handleScannedCode(code)
            } else if (code.isEmpty()) {
                Toast.makeText(this, getString(R.string.please_scan_or_enter_qrcode), Toast.LENGTH_SHORT).show()
            }
        }

        // Cancel button
        cancelButton.setOnClickListener {
            finish()
        }

    }

    /**
     * Process the scanned QR code - send to API and get outlet list
     */
    private fun handleScannedCode(qrCode: String) {
        // Cleared only by resetInput() (the Retry path); after an outlet is picked it stays set
        // until the activity finishes.
        isProcessing = true

        Timber.d("Scanned QR code")

        // Show processing state
        showProgress(true)
        // Disabled so keystrokes from the scanner during the request do not land in the field.
        qrCodeInput.isEnabled = false
        submitButton.isEnabled = false
        statusText.text = getString(R.string.authenticating)

        // Tied to the activity lifecycle, so the request is cancelled if the activity is
        // destroyed.
        lifecycleScope.launch {
            val result = loginApiService.loginWithStaffQrCode(qrCode)

            // Hide progress
            showProgress(false)

            // Exactly one of onSuccess/onFailure runs for a given Result.
            result.onSuccess { response ->
                Timber.d("Staff QR login response: status=${response.status}, outletcode=${response.outletcode}")

                // Any status other than "success" is a failure, even when outlet codes are
                // present.
                if (response.status == "success") {
                    // Check if outlet codes are available
                    if (!response.outletcode.isNullOrEmpty()) {
                        // Show outlet selection dialog
                        showOutletSelection(response.outletcode)
                    } else {
                        showError(getString(R.string.no_outlets_available))
                    }
                } else {
                    // A null or empty server message falls back to the formatted status.
                    val message = response.message?.takeIf { it.isNotEmpty() }
                        ?: getString(R.string.login_failed, response.status)
                    showError(message)
                }
            }

            result.onFailure { error ->
                Timber.e(error, "Staff QR login error")
                // A failure with no message is shown as "Unknown error".
                showError(getString(R.string.login_failed, error.message ?: "Unknown error"))
            }
        }
    }

    /**
     * Show dialog for user to select from comma-separated outlet codes
     */
    private fun showOutletSelection(outletCodes: String) {
        // Blank entries are dropped, e.g. " A01, ,B02," gives [A01, B02].
        val outletList = outletCodes.split(",").map { it.trim() }.filter { it.isNotEmpty() }

        // A non-empty response made only of commas or spaces still ends up here.
        if (outletList.isEmpty()) {
            showError(getString(R.string.no_outlets_available))
            return
        }

        // Not cancelable, so the user must pick an outlet; there is no way back to scanning from
        // this dialog.
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.select_outlet))
            .setItems(outletList.toTypedArray()) { dialog, which ->
                val selectedOutlet = outletList[which]

                // Save outlet
                AppPrefs.saveOutlet(this, selectedOutlet)
                // Saved to prefs for later runs and set in Config for the current process.
                Config.currentOutlet = selectedOutlet

                Timber.d("Selected outlet: $selectedOutlet")
                Toast.makeText(
                    this,
                    getString(R.string.outlet_selected, selectedOutlet),
                    Toast.LENGTH_SHORT
                ).show()

                // Navigate to MainActivity
                navigateToMain()
            }
            .setCancelable(false)
            .show()
    }

    /**
     * Show error dialog with retry option
     */
    private fun showError(message: String) {
        // Not cancelable: Retry resets for a new scan, Cancel closes the activity.
        AlertDialog.Builder(this)
            .setTitle("Error")
            .setMessage(message)
            .setPositiveButton(getString(R.string.splash_retry)) { dialog, _ ->
                dialog.dismiss()
                resetInput()
            }
            .setNegativeButton(getString(R.string.cancel)) { _, _ ->
                finish()
            }
            .setCancelable(false)
            .show()
    }

    /**
     * Reset UI for new scan
     */
    private fun resetInput() {
        // Re-enables both input paths; the field is cleared so the next scan does not append to
        // the old code.
        isProcessing = false
        qrCodeInput.isEnabled = true
        submitButton.isEnabled = true
        qrCodeInput.text.clear()
        qrCodeInput.requestFocus()
        statusText.text = getString(R.string.external_scanner_instruction)
    }

    /**
     * Show/hide progress indicator
     */
    private fun showProgress(show: Boolean) {
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Navigate to MainActivity (clear back stack)
     */
    private fun navigateToMain() {
        val intent = Intent(this, MainActivity::class.java)
        // Makes MainActivity the root of a new task, so Back cannot return to the scan screen.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }
}
