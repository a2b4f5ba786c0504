/*
 * Runs the outlet's print screen: onCreate needs an outlet saved in AppPrefs and otherwise hands
 * off to LoginMethodActivity and finishes before any view exists. With an outlet, it copies the
 * outlet into Config.currentOutlet, wires three RecyclerViews and the status and stats texts to
 * LogBridge's LiveData, and then creates and starts a PrintQueueManager and calls
 * AlertOverlayService.start. Taps on job and printer rows open confirm dialogs that call back into
 * the held printQueueManager, so they do nothing once it has been cleared. stopQueue stops and
 * drops the manager and is reached from exit, outlet change and onDestroy; because it nulls the
 * field, later calls are no-ops.
 */
package com.norvira.printserverlite

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Main screen: runs this outlet's print queue and shows what LogBridge publishes.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Null until onCreate starts the queue and again after stopQueue; it stays null when onCreate
     * redirects to login, so every use goes through a null check.
     */
    internal var printQueueManager: PrintQueueManager? = null

    /**
     * Buzzer choices in dialog order; the tapped index reads straight from this array, so labels
     * and saved values line up. 0f gets the buzzer-off label and the rest whole percentages, e.g.
     * 0.25f → "25%".
     */
    private val volumeLevels = floatArrayOf(0f, 0.1f, 0.25f, 0.5f, 0.75f, 1f)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()

        // Config is memory only, so the saved outlet is the one to run; without one, log in first.
        val outlet = AppPrefs.getOutlet(this)
        // Returning before setContentView leaves no views or queue behind, so the onDestroy that
        // follows finish finds printQueueManager still null.
        if (outlet == null) {
            startActivity(Intent(this, LoginMethodActivity::class.java))
            finish()
            return
        }
        // Set before PrintQueueManager is created below, which is given only the activity.
        Config.currentOutlet = outlet

        setContentView(R.layout.activity_main)
        findViewById<TextView>(R.id.outletNameText).text = getString(R.string.outlet_format, outlet)
        observeLogBridge()
        setupButtons()

        // The manager is assigned and started in one step; the reprint dialogs read this field, so
        // they act only while it is non-null.
        printQueueManager = PrintQueueManager(this).also { it.start() }
        AlertOverlayService.start(this)
        // canDrawOverlays exists from API 23 (M); on older versions no check is made and no dialog
        // is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            askOverlayPermission()
        }
    }

    /**
     * Observers use this activity as lifecycle owner, so LiveData stops delivering once it is
     * destroyed.
     */
    private fun observeLogBridge() {
        val logAdapter = LogAdapter()
        val jobAdapter = JobAdapter { job -> confirmReprint(job) }
        val printerAdapter = PrinterAdapter { printer -> confirmReprintFailed(printer) }
        findViewById<RecyclerView>(R.id.logRecyclerView).adapter = logAdapter
        findViewById<RecyclerView>(R.id.jobRecyclerView).adapter = jobAdapter
        findViewById<RecyclerView>(R.id.printerRecyclerView).adapter = printerAdapter

        // Shows a reversed copy, so the last entry LogBridge holds is drawn at the top.
        LogBridge.logEntries.observe(this) { logAdapter.submitList(it.reversed()) }
        LogBridge.jobList.observe(this) { jobAdapter.submitList(it) }
        LogBridge.printerList.observe(this) { printerAdapter.submitList(it) }
        LogBridge.isListening.observe(this) { listening ->
            findViewById<TextView>(R.id.statusText).setText(
                if (listening) R.string.status_listening else R.string.status_connecting
            )
        }
        // Both counters redraw the same line, and each redraw reads both values, so the text
        // always shows the latest pair whichever changed.
        LogBridge.jobsProcessed.observe(this) { updateStats() }
        LogBridge.jobsErrored.observe(this) { updateStats() }
    }

    /**
     * A counter with no value yet shows 0, e.g. "Processed: 3  Errors: 0" before any error.
     */
    private fun updateStats() {
        findViewById<TextView>(R.id.statsText).text =
            "Processed: ${LogBridge.jobsProcessed.value ?: 0}  Errors: ${LogBridge.jobsErrored.value ?: 0}"
    }

    private fun setupButtons() {
        findViewById<Button>(R.id.btnNetworkTest).setOnClickListener {
            startActivity(Intent(this, NetworkTestActivity::class.java))
        }
        findViewById<Button>(R.id.btnReselectOutlet).setOnClickListener {
            // Only the positive button runs changeOutlet; cancel just closes the dialog.
            AlertDialog.Builder(this)
                .setTitle(R.string.change_outlet_title)
                .setMessage(R.string.change_outlet_message)
                .setPositiveButton(R.string.change_button) { _, _ -> changeOutlet() }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }
        findViewById<Button>(R.id.btnVolume).setOnClickListener {
            // Labels are built on each click from volumeLevels, e.g. 0.1f → "10%", 0.75f → "75%".
            val labels = volumeLevels.map {
                if (it == 0f) getString(R.string.buzzer_off) else "${(it * 100).toInt()}%"
            }.toTypedArray()
            // which is the tapped index and maps directly into volumeLevels; an item dialog closes
            // itself after a pick.
            AlertDialog.Builder(this)
                .setTitle(R.string.buzzer_volume)
                .setItems(labels) { _, which -> AppPrefs.saveVolume(this, volumeLevels[which]) }
                .show()
        }
        findViewById<Button>(R.id.btnExit).setOnClickListener {
            // Shutdown order is queue, then AlertOverlayService, then finish; the stopQueue in
            // onDestroy then finds null and does nothing.
            AlertDialog.Builder(this)
                .setTitle(R.string.shutdown_server_title)
                .setMessage(R.string.shutdown_server_message)
                .setPositiveButton(R.string.shutdown_button) { _, _ ->
                    stopQueue()
                    stopService(Intent(this, AlertOverlayService::class.java))
                    finish()
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }
    }

    /**
     * The saved outlet and Config are cleared first, so the login screen and any later
     * MainActivity start see no outlet; the queue is stopped before LogBridge.clearAll runs.
     */
    private fun changeOutlet() {
        AppPrefs.clearOutlet(this)
        Config.currentOutlet = null
        stopQueue()
        LogBridge.clearAll()
        startActivity(Intent(this, LoginMethodActivity::class.java).apply {
            // CLEAR_TASK with NEW_TASK empties the task before login starts, so Back from login
            // cannot return to this screen.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        })
        finish()
    }

    /** The job goes back to WAIT, and the listener queues it again. */
    private fun confirmReprint(job: JobStatus) {
        AlertDialog.Builder(this)
            .setTitle(R.string.confirm_reprint_title)
            .setMessage(getString(R.string.confirm_reprint_message, job.refId))
            .setPositiveButton(R.string.reprint_button) { _, _ ->
                val manager = printQueueManager ?: return@setPositiveButton
                Timber.i("Reprint requested: ${job.refId}")
                // Removed before the WAIT write, so the job is no longer in seenJobs when its new
                // status is stored.
                manager.seenJobs.remove(job.documentId)
                // Launched in lifecycleScope, which ties the write to this activity's lifecycle.
                lifecycleScope.launch { manager.updateStatus(job.documentId, "WAIT") }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun confirmReprintFailed(printer: PrinterInfo) {
        // A printer with no failed jobs opens no dialog, so tapping a healthy row does nothing.
        if (printer.failedCount == 0) return
        AlertDialog.Builder(this)
            .setTitle(R.string.reprint_failed_title)
            .setMessage(getString(R.string.reprint_failed_message, printer.failedCount, printer.name))
            .setPositiveButton(R.string.reprint_now_button) { _, _ ->
                printQueueManager?.reprintFailedJobs(printer.ip)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun askOverlayPermission() {
        // The "package:" URI opens the overlay setting for this app; "later" only closes the
        // dialog, and every onCreate checks and asks again.
        AlertDialog.Builder(this)
            .setTitle(R.string.permission_required_title)
            .setMessage(R.string.permission_required_message)
            .setPositiveButton(R.string.grant_permission_button) { _, _ ->
                startActivity(
                    Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
                )
            }
            .setNegativeButton(R.string.later_button, null)
            .show()
    }

    /**
     * Clears the field after stopping, so a second call finds null; exit, changeOutlet and
     * onDestroy can all call it in any order.
     */
    private fun stopQueue() {
        printQueueManager?.stop()
        printQueueManager = null
    }

    /**
     * Covers every way the activity ends, including a plain finish or system destruction without
     * the exit button.
     */
    override fun onDestroy() {
        stopQueue()
        super.onDestroy()
    }

    /**
     * Rows are matched by ip and compared by full data-class equality, so a new status or
     * failedCount rebinds the same row instead of replacing it.
     */
    private class PrinterAdapter(
        private val onClick: (PrinterInfo) -> Unit
    ) : ListAdapter<PrinterInfo, PrinterAdapter.Holder>(object : DiffUtil.ItemCallback<PrinterInfo>() {
        override fun areItemsTheSame(oldItem: PrinterInfo, newItem: PrinterInfo) = oldItem.ip == newItem.ip
        override fun areContentsTheSame(oldItem: PrinterInfo, newItem: PrinterInfo) = oldItem == newItem
    }) {
        // Looks up the four row views once per holder, so binding does no view searches.
        class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val name: TextView = view.findViewById(R.id.printerName)
            val ip: TextView = view.findViewById(R.id.printerIp)
            val status: TextView = view.findViewById(R.id.printerStatus)
            val failed: TextView = view.findViewById(R.id.failedCount)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_printer, parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val printer = getItem(position)
            holder.name.text = printer.name
            holder.ip.text = printer.ip
            holder.status.text = printer.status
            // Blank at zero, otherwise e.g. failedCount 2 → "Failed: 2".
            holder.failed.text = if (printer.failedCount > 0) "Failed: ${printer.failedCount}" else ""
            // The listener captures this bind's printer, so a tap reports the data last bound to
            // that row.
            holder.itemView.setOnClickListener { onClick(printer) }
        }
    }
}
