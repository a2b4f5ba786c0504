/*
 * Runs a connectivity check screen that probes a list of named network targets one after another
 * and shows per-target status plus success totals. On creation, one coroutine shows the device IP,
 * builds the target list (detected gateway first, then the fixed base list) and fills the rows as
 * PENDING. A second coroutine fetches the public IP from external text services at the same time.
 * Starting or retesting rebuilds every row as TESTING, then calls testService.testAddress for each
 * target in order, replacing that row and refreshing the totals. testResults and testAddresses
 * stay index-aligned, so row i always describes target i.
 */
package com.norvira.printserverlite

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Button states follow the test cycle: before a run, Start shows and Retest is hidden; during a
 * run, Retest and Back are disabled; after a run ends, however it ends, Retest is shown and
 * enabled.
 */
class NetworkTestActivity : AppCompatActivity() {
    
    private lateinit var deviceIpText: TextView
    private lateinit var publicIpText: TextView
    private lateinit var successCountText: TextView
    private lateinit var failedCountText: TextView
    private lateinit var successInfoText: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var startTestButton: Button
    private lateinit var retestButton: Button
    private lateinit var backButton: Button
    
    private lateinit var adapter: NetworkTestAdapter
    /**
     * One service instance is reused for every probe in every run.
     */
    private val testService = NetworkTestService()
    /**
     * Holds one row per target with status strings PENDING, TESTING, SUCCESS or FAILED; only
     * SUCCESS and FAILED are counted in the totals, but every row counts toward the total.
     */
    private var testResults = mutableListOf<NetworkTestResult>()
    
    // Dynamic test addresses (includes gateway)
    private var testAddresses = mutableListOf<Pair<String, String>>()
    
    /**
     * Each entry pairs a display name with a target; one target is a bare IP with no scheme and is
     * passed unchanged to testAddress.
     */
    companion object {
        // Base test addresses (without gateway, which is added dynamically)
        private val BASE_TEST_ADDRESSES = listOf(
            "Vendor Order" to "https://order.vendor.example",
            "Vendor SMC" to "https://smc.vendor.example",
            "Vendor A2" to "https://a2.vendor.example",
            "Vendor FRA" to "https://fra.vendor.example",
            "Vendor Order API" to "https://orderapi.vendor.example:8880/orderapi/outlet/getOutlets/1",
            "AWS HK S3" to "https://files.vendor.example/printerserver/index.html",
            "Google" to "https://www.google.com",
            "Google DNS" to "8.8.8.8",
            "Netvigator" to "https://www.netvigator.com",
            "SmarTone" to "https://www.smartone.com",
            "HKBN" to "https://www.hkbn.net"
        )
    }
    
    /**
     * The first coroutine runs its steps in order because initializeTestResults reads the list
     * that detectAndAddGateway builds; the public IP lookup does not depend on them and runs
     * separately.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_network_test)
        
        // Hide action bar
        supportActionBar?.hide()
        
        // Views must be bound before either coroutine starts, since both write to text views.
        setupViews()
        
        // Auto-detect device IP and gateway, then initialize test results
        lifecycleScope.launch {
            // Detect device IP and subnet
            detectDeviceIp()
            
            // Try to detect real gateway
            detectAndAddGateway()
            
            // Initialize test results with all addresses (including detected gateway)
            initializeTestResults()
        }
        
        // Detect public IP
        lifecycleScope.launch {
            detectPublicIp()
        }
    }
    
    /**
     * Detect gateway using NetworkScanner and add to test addresses
     */
    private suspend fun detectAndAddGateway() {
        // The scanner calls run on the IO dispatcher; testAddresses is rebuilt there, and
        // initializeTestResults only reads it after this block returns.
        withContext(Dispatchers.IO) {
            try {
                val scanner = NetworkScanner()
                
                // Try to get gateway using system services
                var gateway = scanner.getGateway(this@NetworkTestActivity)
                
                // If gateway detection fails, try to guess from subnet
                if (gateway == null) {
                    Timber.w("Could not detect gateway using system services, falling back to subnet guess")
                    val subnetInfo = scanner.detectSubnet()
                    if (subnetInfo != null) {
                        val parts = subnetInfo.networkAddress.split(".")
                        if (parts.size == 4) {
                            val prefix = "${parts[0]}.${parts[1]}.${parts[2]}"
                            gateway = "$prefix.1"
                        }
                    }
                }
                
                // Add gateway to test addresses if detected
                if (gateway != null) {
                    // Clearing first keeps repeated calls from duplicating entries, and adding the
                    // gateway first makes it row 0.
                    testAddresses.clear()
                    testAddresses.add(getString(R.string.gateway_router) to gateway)
                    testAddresses.addAll(BASE_TEST_ADDRESSES)
                    Timber.d("Detected gateway: $gateway")
                } else {
                    // Fall back to base addresses without gateway
                    testAddresses.clear()
                    testAddresses.addAll(BASE_TEST_ADDRESSES)
                    Timber.w("Could not detect gateway by any method")
                }
            } catch (e: Exception) {
                // An exception from either detection path falls back to the base list, so the
                // screen always has targets to show.
                Timber.e(e, "Error detecting gateway")
                // Fall back to base addresses
                testAddresses.clear()
                testAddresses.addAll(BASE_TEST_ADDRESSES)
            }
        }
    }
    
    private fun setupViews() {
        recyclerView = findViewById(R.id.recyclerViewTests)
        startTestButton = findViewById(R.id.buttonStartTest)
        retestButton = findViewById(R.id.buttonRetest)
        backButton = findViewById(R.id.buttonBack)
        deviceIpText = findViewById(R.id.textDeviceIp)
        publicIpText = findViewById(R.id.textPublicIp)
        successCountText = findViewById(R.id.textSuccessCount)
        failedCountText = findViewById(R.id.textFailedCount)
        successInfoText = findViewById(R.id.textSuccessInfo)
        
        // The adapter is given the same list object that the test loop edits by index.
        adapter = NetworkTestAdapter(testResults)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        
        startTestButton.setOnClickListener {
            startTest()
        }
        
        // Retest and Start run the same routine, which rebuilds every row from scratch.
        retestButton.setOnClickListener {
            startTest()
        }
        
        backButton.setOnClickListener {
            finish()
        }
        
        // Update summary will be called after test addresses are set up
        updateSummary()
    }
    
    /**
     * Percentage is truncated, not rounded: 3 successes of 12 gives 25, so the text reads "3 / 12
     * (25%)", and 2 of 3 gives 66; an empty list yields 0 instead of dividing by zero.
     */
    private fun updateSummary() {
        val successCount = testResults.count { it.status == "SUCCESS" }
        val failedCount = testResults.count { it.status == "FAILED" }
        val totalTests = testResults.size
        val successPercentage = if (totalTests > 0) {
            ((successCount.toFloat() / totalTests) * 100).toInt()
        } else {
            0
        }
        
        successCountText.text = successCount.toString()
        failedCountText.text = failedCount.toString()
        successInfoText.text = "$successCount / $totalTests (${successPercentage}%)"
    }
    
    /**
     * Detect and display device IP address and subnet
     */
    private suspend fun detectDeviceIp() {
        // Detection runs on IO and the text view is only touched after switching back to Main; a
        // null subnet shows the not-available string, and an exception shows its message or a
        // fixed fallback.
        withContext(Dispatchers.IO) {
            try {
                val networkScanner = NetworkScanner()
                val subnetInfo = networkScanner.detectSubnet()
                
                withContext(Dispatchers.Main) {
                    if (subnetInfo != null) {
                        deviceIpText.text = subnetInfo.deviceIp
                    } else {
                        deviceIpText.text = getString(R.string.not_available)
                    }
                }
            } catch (e: Exception) {
                Timber.e(e, "Error detecting device IP")
                withContext(Dispatchers.Main) {
                    deviceIpText.text = getString(R.string.error_colon, e.message ?: "Unknown error")
                }
            }
        }
    }
    
    /**
     * Detect and display public IP address
     */
    private suspend fun detectPublicIp() {
        // Services are tried in list order and the first non-empty first line wins; each attempt
        // has five-second connect and read timeouts, and a failing service is logged and skipped.
        withContext(Dispatchers.IO) {
            try {
                // Try multiple services to get public IP
                val publicIpServices = listOf(
                    "https://api.ipify.org?format=text",
                    "https://icanhazip.com",
                    "https://ifconfig.me/ip"
                )
                
                var publicIp: String? = null
                
                for (serviceUrl in publicIpServices) {
                    try {
                        val url = java.net.URL(serviceUrl)
                        val connection = url.openConnection()
                        connection.connectTimeout = 5000
                        connection.readTimeout = 5000
                        
                        val reader = java.io.BufferedReader(
                            java.io.InputStreamReader(connection.getInputStream())
                        )
                        // use closes the reader and the underlying stream even when reading
                        // throws; only the first line is read, trimmed.
                        publicIp = reader.use { it.readLine()?.trim() }
                        
                        // A blank reply does not stop the loop, so the next service is tried; if
                        // every service fails or is blank, the not-available string is shown.
                        if (publicIp != null && publicIp.isNotEmpty()) {
                            break
                        }
                    } catch (e: Exception) {
                        Timber.w("Failed to get public IP from $serviceUrl: ${e.message}")
                        continue
                    }
                }
                
                withContext(Dispatchers.Main) {
                    if (publicIp != null && publicIp.isNotEmpty()) {
                        publicIpText.text = publicIp
                    } else {
                        publicIpText.text = getString(R.string.not_available)
                    }
                }
            } catch (e: Exception) {
                Timber.e(e, "Error detecting public IP")
                withContext(Dispatchers.Main) {
                    publicIpText.text = getString(R.string.error_colon, e.message ?: "Unknown error")
                }
            }
        }
    }
    
    /**
     * Rows are labelled "name - address" with PENDING status and a response time of 0 until a run
     * fills them in.
     */
    private fun initializeTestResults() {
        testResults.clear()
        testAddresses.forEach { (name, address) ->
            testResults.add(NetworkTestResult("$name - $address", "PENDING", 0L))
        }
        adapter.updateResults(testResults)
        updateSummary()
        
        // Show start test button
        startTestButton.visibility = View.VISIBLE
        retestButton.visibility = View.GONE
        backButton.visibility = View.VISIBLE
    }
    
    /**
     * Rebuilding every row as TESTING first means the totals show 0 successes and 0 failures out
     * of the full count while the run proceeds.
     */
    private fun startTest() {
        // Reset all results to TESTING
        testResults.clear()
        testAddresses.forEach { (name, address) ->
            testResults.add(NetworkTestResult("$name - $address", "TESTING", 0L))
        }
        adapter.updateResults(testResults)
        updateSummary()
        
        // Hide start test button, disable retest and back during test
        startTestButton.visibility = View.GONE
        retestButton.visibility = View.GONE
        backButton.visibility = View.VISIBLE
        // Disabling Retest and Back keeps a second run from starting over the same rows mid-loop;
        // the finally block always restores them.
        retestButton.isEnabled = false
        backButton.isEnabled = false
        
        lifecycleScope.launch {
            try {
                Toast.makeText(this@NetworkTestActivity, getString(R.string.starting_network_tests), Toast.LENGTH_SHORT).show()
                
                // Test each address sequentially
                for (index in testAddresses.indices) {
                    // Targets are read by index so each result can replace the matching row in
                    // testResults.
                    val (name, address) = testAddresses[index]
                    // Update status to TESTING for current item
                    testResults[index] = NetworkTestResult("$name - $address", "TESTING", 0L)
                    // Notifying only the changed row refreshes one item rather than the whole
                    // list.
                    adapter.notifyItemChanged(index)
                    // Scroll to current test item
                    recyclerView.smoothScrollToPosition(index)
                    updateSummary()
                    
                    // Perform the test
                    val result = testService.testAddress(address)
                    
                    // Update with result
                    testResults[index] = NetworkTestResult(
                        "$name - $address",
                        result.status,
                        result.responseTime,
                        result.errorMessage
                    )
                    // Each finished row is redrawn and the totals are updated right away, so
                    // counts grow as the run advances.
                    adapter.notifyItemChanged(index)
                    updateSummary()
                }
                
                // Counted after the loop so the final toast reflects every row's last status.
                val successCount = testResults.count { it.status == "SUCCESS" }
                Toast.makeText(
                    this@NetworkTestActivity,
                    getString(R.string.test_complete, successCount, testResults.size),
                    Toast.LENGTH_LONG
                ).show()
                
                updateSummary()
            } catch (e: Exception) {
                // An exception ends the loop early; rows not yet reached keep their TESTING
                // status.
                Timber.e(e, "Error during network test")
                Toast.makeText(
                    this@NetworkTestActivity,
                    getString(R.string.test_error_message_network, e.message ?: "Unknown error"),
                    Toast.LENGTH_LONG
                ).show()
            } finally {
                // Re-enable buttons
                retestButton.isEnabled = true
                backButton.isEnabled = true
                // Start stays hidden after the first run, so Retest is the only way to run again.
                retestButton.visibility = View.VISIBLE
            }
        }
    }
}
