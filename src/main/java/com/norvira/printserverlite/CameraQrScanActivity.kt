/*
 * Logs staff in by scanning a QR code with the camera, then lets them pick one outlet from the
 * comma-separated list the login response returns. onCreate sets the camera id and checks the
 * camera permission, and scanning starts only once that permission is granted. The first decoded
 * code sets isProcessing and pauses the scanner while loginWithStaffQrCode runs in a lifecycle
 * coroutine. If the login succeeds with outlets, a chooser stores the pick in AppPrefs and Config
 * and opens MainActivity in a fresh task. Any error shows a dialog whose retry button resets the
 * gate and resumes scanning, and whose cancel button closes the screen.
 */
package com.norvira.printserverlite

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Camera QR Scanner for Staff ID Login
 * Uses ZXing barcode scanner to read staff QR codes
 */
class CameraQrScanActivity : AppCompatActivity() {
    
    companion object {
        /**
         * Matched in onRequestPermissionsResult to recognise the answer to this activity's camera
         * request.
         */
        private const val CAMERA_PERMISSION_REQUEST_CODE = 100
    }
    
    private lateinit var barcodeView: DecoratedBarcodeView
    private lateinit var statusText: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var cancelButton: Button
    private lateinit var switchCameraButton: Button
    
    private val loginApiService = LoginApiService()
    /**
     * Stays true from the first decoded code until retry in showError. It stops continuous
     * decoding from handling more codes, and stops onResume from restarting the camera, while a
     * login or dialog is pending.
     */
    private var isProcessing = false
    /**
     * switchCamera flips this value between 1 and 0, and onCreate applies it before scanning
     * starts.
     */
    private var currentCameraId = 1 // Toggled between camera IDs 1 and 0
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_camera_qr_scan)
        
        // Initialize views
        barcodeView = findViewById(R.id.barcodeView)
        statusText = findViewById(R.id.textStatus)
        progressBar = findViewById(R.id.progressBar)
        cancelButton = findViewById(R.id.buttonCancel)
        switchCameraButton = findViewById(R.id.buttonSwitchCamera)
        
        cancelButton.setOnClickListener {
            finish()
        }
        
        switchCameraButton.setOnClickListener {
            switchCamera()
        }
        
        // Set initial camera
        barcodeView.barcodeView.cameraSettings.requestedCameraId = currentCameraId
        
        // Check camera permission
        checkCameraPermission()
    }
    
    /**
     * When the permission is missing, the request is asynchronous and scanning starts later from
     * onRequestPermissionsResult, not from here.
     */
    private fun checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CAMERA),
                CAMERA_PERMISSION_REQUEST_CODE
            )
        } else {
            startScanning()
        }
    }
    
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            // An empty grantResults, as when the request is interrupted, is treated like a denial:
            // the screen shows a toast and closes.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startScanning()
            } else {
                Toast.makeText(this, getString(R.string.camera_permission_required), Toast.LENGTH_LONG).show()
                finish()
            }
        }
    }
    
    private fun startScanning() {
        statusText.text = getString(R.string.scan_qrcode_instruction)
        
        // The callback can fire for many frames. A null result or null text is ignored, and so is
        // any code that arrives while isProcessing is true.
        barcodeView.decodeContinuous(object : BarcodeCallback {
            override fun barcodeResult(result: BarcodeResult?) {
                result?.text?.let { qrCode ->
                    if (!isProcessing) {
                        handleScannedCode(qrCode)
                    }
                }
            }
        })
    }
    
    private fun handleScannedCode(qrCode: String) {
        // The gate is set before the pause so that frames already decoded do not start a second
        // login.
        isProcessing = true
        Timber.d("Scanned QR code: $qrCode")
        
        // Pause scanning
        barcodeView.pause()
        showProgress(true)
        statusText.text = getString(R.string.authenticating)
        
        // lifecycleScope cancels this coroutine if the activity is destroyed, and the code after
        // the suspending call runs on the main thread, so it can touch views.
        lifecycleScope.launch {
            val result = loginApiService.loginWithStaffQrCode(qrCode)
            showProgress(false)
            result
                .onSuccess { response ->
                    Timber.d("Staff QR login response: status=${response.status}, outletcode=${response.outletcode}")
                    
                    // Only the exact status "success" counts. Any other status shows the server
                    // message, or login_failed filled with the status if the message is null or
                    // empty.
                    if (response.status == "success") {
                        // Check outlet codes
                        if (!response.outletcode.isNullOrEmpty()) {
                            showOutletSelection(response.outletcode)
                        } else {
                            showError(getString(R.string.no_outlets_available))
                        }
                    } else {
                        showError(
                            response.message.takeUnless { it.isNullOrEmpty() }
                                ?: getString(R.string.login_failed, response.status)
                        )
                    }
                }
                .onFailure { error ->
                    Timber.e(error, "Staff QR login error")
                    // Failures carried by the Result (exceptions) show their message, or "Unknown
                    // error" when it is null.
                    showError(getString(R.string.login_failed, error.message ?: "Unknown error"))
                }
        }
    }
    
    private fun showOutletSelection(outletcode: String) {
        // For example, " A01, ,B02," becomes [A01, B02]. A value made only of commas and spaces
        // passes the isNullOrEmpty check but ends up here as an empty list.
        val outlets = outletcode.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        
        if (outlets.isEmpty()) {
            showError(getString(R.string.no_outlets_available))
            return
        }
        
        // The dialog cannot be cancelled, so the user must pick an outlet. It has no path back to
        // scanning.
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.select_outlet))
            .setItems(outlets.toTypedArray()) { _, which ->
                val selectedOutlet = outlets[which]
                
                // Save selection and update config
                AppPrefs.saveOutlet(this, selectedOutlet)
                // The outlet is kept both persistently and in the process-wide Config object for
                // the running app.
                Config.currentOutlet = selectedOutlet
                
                Timber.d("Selected outlet: $selectedOutlet")
                Toast.makeText(this, getString(R.string.outlet_selected, selectedOutlet), Toast.LENGTH_SHORT).show()
                
                navigateToMain()
            }
            .setCancelable(false)
            .show()
    }
    
    private fun showError(message: String) {
        // The dialog cannot be cancelled. Retry is the only way back to scanning: it clears the
        // gate first, then restarts the camera.
        AlertDialog.Builder(this)
            .setTitle("Error")
            .setMessage(message)
            .setPositiveButton(getString(R.string.splash_retry)) { dialog, _ ->
                dialog.dismiss()
                isProcessing = false
                barcodeView.resume()
                statusText.text = getString(R.string.scan_qrcode_instruction)
            }
            .setNegativeButton(getString(R.string.cancel)) { _, _ ->
                finish()
            }
            .setCancelable(false)
            .show()
    }
    
    private fun showProgress(show: Boolean) {
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
    }
    
    private fun navigateToMain() {
        val intent = Intent(this, MainActivity::class.java)
        // CLEAR_TASK with NEW_TASK empties the current task, so Back from MainActivity does not
        // return to this scanner.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }
    
    /**
     * The view is paused before requestedCameraId changes and resumed afterwards, so the camera
     * reopens with the new id. For example, an id of 1 becomes 0.
     */
    private fun switchCamera() {
        // Toggle between camera IDs 1 and 0
        currentCameraId = if (currentCameraId == 1) 0 else 1
        
        Timber.d("Switching camera to ID: $currentCameraId")
        
        // Pause scanning briefly
        barcodeView.pause()
        
        // Update camera settings
        barcodeView.barcodeView.cameraSettings.requestedCameraId = currentCameraId
        
        // Resume scanning
        barcodeView.resume()
    }
    
    override fun onResume() {
        super.onResume()
        // Leaves the camera paused while a scanned code is still being handled or its dialog is
        // open.
        if (!isProcessing) {
            barcodeView.resume()
        }
    }
    
    override fun onPause() {
        super.onPause()
        // Releases the scanner whenever the activity leaves the foreground, whatever the state of
        // isProcessing.
        barcodeView.pause()
    }
}
