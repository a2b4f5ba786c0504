/*
 * Runs the sign-in screen: it checks a login ID and password through LoginApiService, lets the
 * user pick one outlet from the comma-separated codes the server returns, saves that outlet and
 * opens MainActivity as a fresh task. A tap on the login button runs attemptLogin, which starts a
 * coroutine. A successful reply leads to showOutletSelection, then selectOutlet, then
 * navigateToMain. The cancel button leads back to MainActivity only when AppPrefs already holds an
 * outlet. showProgress and showError switch the form's state around the network call.
 */
package com.norvira.printserverlite

import android.content.Intent
import android.os.Bundle
import android.view.View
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

class PasswordLoginActivity : AppCompatActivity() {
    
    /**
     * Created in onCreate and used only by attemptLogin, so login must not be reached before
     * onCreate has run.
     */
    private lateinit var loginApiService: LoginApiService
    private lateinit var loginIdEditText: EditText
    private lateinit var passwordEditText: EditText
    private lateinit var loginButton: Button
    private lateinit var cancelButton: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var errorText: TextView
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Hide action bar
        supportActionBar?.hide()
        
        // Log current state
        val hasOutlet = AppPrefs.getOutlet(this) != null
        val outlet = AppPrefs.getOutlet(this)
        Timber.d("PasswordLoginActivity onCreate - hasOutlet: $hasOutlet, outlet: ${outlet ?: "null"}")
        Timber.d("No outlet configured, showing login screen")
        
        // The layout must be set before the findViewById lookups below, since they search this
        // content view.
        setContentView(R.layout.activity_login)
        
        // Initialize API service
        loginApiService = LoginApiService()
        
        // Initialize views
        loginIdEditText = findViewById(R.id.editTextLoginId)
        passwordEditText = findViewById(R.id.editTextPassword)
        loginButton = findViewById(R.id.buttonLogin)
        cancelButton = findViewById(R.id.buttonCancel)
        progressBar = findViewById(R.id.progressBar)
        errorText = findViewById(R.id.textError)
        
        // Setup login button listener
        loginButton.setOnClickListener {
            attemptLogin()
        }
        
        // Setup cancel button listener
        cancelButton.setOnClickListener {
            // If outlet already selected, allow going back to main screen
            // Otherwise, show message that login is required
            if (AppPrefs.getOutlet(this) != null) {
                navigateToMain()
            } else {
                Toast.makeText(
                    this,
                    getString(R.string.login_required),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        
        // Initially hide cancel button if no outlet selected (force login)
        val currentOutlet = AppPrefs.getOutlet(this)
        // With no saved outlet the cancel button is removed, so the only way on is a successful
        // login followed by an outlet choice.
        if (currentOutlet == null) {
            cancelButton.visibility = View.GONE
        }
    }
    
    /**
     * Both fields are trimmed before checking and sending, so "  abc " is sent as "abc". A field
     * left empty or holding only spaces shows an error and stops before any network call.
     */
    private fun attemptLogin() {
        val loginId = loginIdEditText.text.toString().trim()
        val password = passwordEditText.text.toString().trim()
        
        if (loginId.isEmpty()) {
            showError(getString(R.string.please_enter_login_id))
            return
        }
        
        if (password.isEmpty()) {
            showError(getString(R.string.please_enter_password))
            return
        }
        
        // Show progress
        showProgress(true)
        // The progress state disables the login button and inputs, so a second tap cannot start
        // another request while this one runs.
        hideError()
        
        // Make API call
        lifecycleScope.launch {
            // The coroutine is tied to the activity's lifecycle, so it is cancelled if the
            // activity is destroyed while the request is pending.
            val result = loginApiService.login(loginId, password)
            
            // Progress is hidden before the result is examined, so the success and failure paths
            // both re-enable the form.
            showProgress(false)
            
            result.onSuccess { loginResponse ->
                Timber.d("Login response: status=${loginResponse.status}, companycode=${loginResponse.companycode}, outletcode=${loginResponse.outletcode}")
                
                // Only the exact status string "success" counts as a login; any other value,
                // including a different letter case, takes the error branch.
                if (loginResponse.status == "success") {
                    // Show outlet selection dialog
                    val outlets = loginResponse.outletcode
                    // A null or empty outlet code string is reported as no outlets rather than
                    // opening an empty dialog.
                    if (!outlets.isNullOrEmpty()) {
                        showOutletSelection(outlets)
                    } else {
                        showError(getString(R.string.no_outlets_available))
                    }
                } else {
                    // Use the API message if present, otherwise a generic failure with the status
                    val errorMessage = loginResponse.message?.takeIf { it.isNotEmpty() }
                        ?: getString(R.string.login_failed, loginResponse.status)
                    showError(errorMessage)
                }
            }
            
            // Reached when login returned a failed Result; the exception's message goes into the
            // error text, or "Unknown error" when it has none.
            result.onFailure { exception ->
                Timber.e(exception, "Login error")
                showError(getString(R.string.login_failed, exception.message ?: "Unknown error"))
            }
        }
    }
    
    /**
     * Example: " S001, ,S002 " becomes ["S001", "S002"]. A string of only commas or spaces yields
     * an empty list and the no-outlets error.
     */
    private fun showOutletSelection(outlets: String) {
        // Split string "S001,S002,S003" into list ["S001", "S002", "S003"]
        val outletList = outlets.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        
        if (outletList.isEmpty()) {
            showError(getString(R.string.no_outlets_available))
            return
        }
        
        // Show selection dialog
        val items = outletList.toTypedArray()
        
        // The dialog cannot be dismissed, so the user must choose one. The `which` index matches
        // the position in outletList because items was built from that list.
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.select_outlet))
            .setItems(items) { _, which ->
                val selectedOutlet = outletList[which]
                selectOutlet(selectedOutlet)
            }
            .setCancelable(false)
            .show()
    }
    
    /**
     * Stores the outlet both in persistent prefs and in Config's in-memory field before leaving,
     * so MainActivity can read it either way.
     */
    private fun selectOutlet(outlet: String) {
        // Save outlet
        AppPrefs.saveOutlet(this, outlet)
        Config.currentOutlet = outlet
        
        Timber.d("Selected outlet: $outlet")
        
        // Show success message
        Toast.makeText(
            this,
            getString(R.string.outlet_selected, outlet),
            Toast.LENGTH_SHORT
        ).show()
        
        // Navigate to main
        navigateToMain()
    }
    
    /**
     * Passing true shows the spinner and locks the form; passing false hides the spinner and
     * unlocks the form. The cancel button is left untouched.
     */
    private fun showProgress(show: Boolean) {
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
        loginButton.isEnabled = !show
        loginIdEditText.isEnabled = !show
        passwordEditText.isEnabled = !show
    }
    
    private fun showError(message: String) {
        errorText.text = message
        errorText.visibility = View.VISIBLE
    }
    
    private fun hideError() {
        errorText.visibility = View.GONE
    }
    
    private fun navigateToMain() {
        val intent = Intent(this, MainActivity::class.java)
        // Clearing the task means Back from MainActivity does not return to this login screen.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }
}
