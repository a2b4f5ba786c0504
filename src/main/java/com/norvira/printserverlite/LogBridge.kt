/*
 * Acts as a Timber tree that collects app log lines, and also holds the app's shared status as
 * LiveData: job counters, a listening flag, per-printer state and a recent-jobs list. Log calls
 * may come from any thread, so they append to a bounded buffer under a lock and post a copy to the
 * main thread. Every other update is posted to the main thread before it touches its maps and
 * lists, so those are only changed there. Observers therefore get new values on the main thread,
 * in the order the posts were made.
 */
package com.norvira.printserverlite

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import timber.log.Timber

object LogBridge : Timber.Tree() {

    private val _logEntries = MutableLiveData<List<LogEntry>>(emptyList())
    val logEntries: LiveData<List<LogEntry>> = _logEntries

    private const val MAX_ENTRIES = 500
    /**
     * Oldest first and capped at MAX_ENTRIES; guarded by its own monitor because log can run on
     * any thread.
     */
    private val buffer = mutableListOf<LogEntry>()
    /**
     * Bound to the main looper, so every posted update runs on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    // A new instance per use: SimpleDateFormat is not thread-safe and logging threads format too.
    private val dateFormat get() = SimpleDateFormat("HH:mm:ss", Locale.US)

    private const val MIN_PRIORITY = Log.INFO // Suppress DEBUG/VERBOSE from Timber calls

    // Counters
    private val _jobsProcessed = MutableLiveData(0)
    val jobsProcessed: LiveData<Int> = _jobsProcessed

    private val _jobsErrored = MutableLiveData(0)
    val jobsErrored: LiveData<Int> = _jobsErrored

    private val _isListening = MutableLiveData(false)
    val isListening: LiveData<Boolean> = _isListening

    // Printer list (keyed by IP)
    private val _printerList = MutableLiveData<List<PrinterInfo>>(emptyList())
    val printerList: LiveData<List<PrinterInfo>> = _printerList
    private val printers = LinkedHashMap<String, PrinterInfo>()
    /**
     * For each printer IP, the document ids whose latest update was an error; the set's size is
     * the failure count passed to PrinterInfo.
     */
    private val failedJobIdsByPrinter = LinkedHashMap<String, MutableSet<String>>()

    // Job list (last 50 unique by documentId)
    private const val MAX_JOBS = 50
    private val _jobList = MutableLiveData<List<JobStatus>>(emptyList())
    val jobList: LiveData<List<JobStatus>> = _jobList
    private val jobs = LinkedHashMap<String, JobStatus>()  // key = documentId
    /**
     * Keys of jobs, newest first; this list, not the map's insertion order, sets the published
     * order and decides which job is evicted.
     */
    private val jobOrder = mutableListOf<String>()  // newest first

    /**
     * Timber checks this before calling log, so entries below INFO never reach the buffer.
     */
    override fun isLoggable(tag: String?, priority: Int): Boolean {
        return priority >= MIN_PRIORITY
    }

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        val timestamp = dateFormat.format(Date())
        val entry = LogEntry(
            timestamp = timestamp,
            priority = priority,
            tag = tag ?: "App",
            message = message
        )

        // Adding, trimming and copying under one lock stops a concurrent log call from changing
        // the list during the copy. The copy, not the buffer itself, goes to LiveData, so
        // observers never see it change afterwards. At 501 entries the oldest is dropped, leaving
        // 500.
        synchronized(buffer) {
            buffer.add(entry)
            if (buffer.size > MAX_ENTRIES) {
                buffer.removeAt(0)
            }
            // Always update on main thread
            val snapshot = buffer.toList()
            mainHandler.post {
                _logEntries.value = snapshot
            }
        }
    }

    fun incrementProcessed() {
        mainHandler.post {
            // The read and the write both run on the main thread, so two increments posted from
            // different threads each add one.
            _jobsProcessed.value = (_jobsProcessed.value ?: 0) + 1
        }
    }

    fun incrementErrored() {
        mainHandler.post {
            _jobsErrored.value = (_jobsErrored.value ?: 0) + 1
        }
    }

    fun setListening(listening: Boolean) {
        mainHandler.post { _isListening.value = listening }
    }

    fun updatePrinter(ip: String, name: String, status: String, isError: Boolean = false, jobId: String = "") {
        mainHandler.post {
            val failedJobs = failedJobIdsByPrinter.getOrPut(ip) { mutableSetOf() }
            // A SUCCESS status, or any non-error update that has a job id, removes that id.
            // SUCCESS with no id clears all failures. An error with an id adds it, and an error
            // without an id leaves the set unchanged. For example, errors for j1 and j2 followed
            // by a success for j1 leave a count of 1.
            if (status == "SUCCESS" || (!isError && jobId.isNotEmpty())) {
                if (jobId.isNotEmpty()) {
                    failedJobs.remove(jobId)
                } else if (status == "SUCCESS") {
                    failedJobs.clear()
                }
            } else if (isError && jobId.isNotEmpty()) {
                failedJobs.add(jobId)
            }

            // Replaces any earlier entry for this IP in place, and the published list is re-sorted
            // by name on every call.
            printers[ip] = PrinterInfo(ip, name, status, failedJobs.size, jobId)
            _printerList.value = printers.values.sortedBy { it.name }
        }
    }

    fun updateJobStatus(job: PrintJob, status: String, isError: Boolean = false, claimedBy: String = "") {
        mainHandler.post {
            // Use documentId as unique key so each job is distinct
            val key = job.documentId
            val existing = jobs[key]
            // Sanitize description: strip special chars and collapse whitespace
            val cleanDesc = job.ref_description
                .replace(Regex("[^\\p{L}\\p{N}\\s]"), "")  // keep only letters, digits, whitespace
                .replace(Regex("\\s+"), " ")                // collapse multiple spaces
                .trim()
                .take(100)

            val entry = JobStatus(
                documentId = job.documentId,
                refId = job.ref_id,
                description = cleanDesc,
                printerName = job.dstprinter_desc,
                dstprinter_ip = job.dstprinter_ip,
                status = status,
                timestamp = existing?.timestamp ?: dateFormat.format(Date()),
                updatedAt = dateFormat.format(Date()),
                isError = isError,
                claimedBy = claimedBy
            )
            // Only a new documentId takes a slot, so an updated job keeps its position. The 51st
            // distinct id evicts the oldest one from both jobOrder and jobs.
            if (existing == null) {
                jobOrder.add(0, key)  // newest first
                // Trim old entries if exceeding limit
                while (jobOrder.size > MAX_JOBS) {
                    val oldKey = jobOrder.removeAt(jobOrder.size - 1)
                    jobs.remove(oldKey)
                }
            }
            jobs[key] = entry
            // Built from jobOrder, so the published list is newest first.
            val sorted = jobOrder.mapNotNull { jobs[it] }
            _jobList.value = sorted
        }
    }

    /**
     * Runs through the main handler, so it takes effect after any updates posted before it. It
     * clears the log buffer under its lock, then resets every LiveData, map and list to its
     * starting value.
     */
    fun clearAll() {
        mainHandler.post {
            synchronized(buffer) { buffer.clear() }
            _logEntries.value = emptyList()

            _jobsProcessed.value = 0
            _jobsErrored.value = 0
            _isListening.value = false

            printers.clear()
            failedJobIdsByPrinter.clear()
            _printerList.value = emptyList()

            jobs.clear()
            jobOrder.clear()
            _jobList.value = emptyList()
        }
    }
}
